/*
 * Base validator for import saves. validate passes each data entity to validateSave, whose body is
 * empty here, so a subclass that overrides it decides what gets checked. commonValidate rejects an
 * entity whose cost type carries a given type code, and getCombineStr formats a value as a label
 * with its number and name.
 */
package kd.bd.macc.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;

public class ImportSaveOpValidate extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateSave(dataEntity);
        }

    }


    protected void validateSave(ExtendedDataEntity dataEntity) {


    }


    /**
     * @方法名称：commonValidate
     * @描述：引入时，共通的校验(不支持的属性的成本类型新增)
     * @param：@param dataEntity
     * @param：@param filters
     * @param：@param type 0 核算成本  1 模拟成本
     * @return：boolean 校验通过返回true
     */
    protected boolean commonValidate(ExtendedDataEntity dataEntity, List<QFilter> filters, String type) {
        // The entity must have a costtype set, because its type code is read with no null check.
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObject costType = item.getDynamicObject("costtype");
        // For example, with type "0" and a cost type of type "0", one error is added, built from
        // three resource strings with the 核算成本 label, and the method returns false. Any other type
        // code returns true.
        if (type.equals(costType.getString("type"))) {
            StringBuilder info = new StringBuilder();
            info.append(ResManager.loadKDString("不支持", "ImportSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
            info.append("0".equals(type) ? ResManager.loadKDString("核算成本", "ImportSaveOpValidate_1", "macc-cad-opplugin", new Object[0]) : ResManager.loadKDString("模拟成本", "ImportSaveOpValidate_2", "macc-cad-opplugin", new Object[0]));
            info.append(ResManager.loadKDString("属性的成本类型新增。", "ImportSaveOpValidate_3", "macc-cad-opplugin", new Object[0]));
            this.addErrorMessage(dataEntity, info.toString());
            return false;
        }
        return true;
    }

    @Override
    public ValidateResult getValidateResult() {
        return super.getValidateResult();
    }

    /**
     * For example, getCombineStr("物料", "M01", "A") gives 物料[M01/A]. A null number or name prints
     * as null.
     */
    protected String getCombineStr(String str, Object number, Object name) {
        return str + "[" + number + "/" + name + "]";
    }

}
