// Stand-in for the platform's AbstractValidator: the host hands it the operation's records and key,
// calls validate() and reads the errors from getValidateResult().
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private String operateKey;

    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addError(dataEntity, message);
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
