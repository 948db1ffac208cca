/*
 * Checks each sub-element being deleted against its stored cad_subelement record. A disabled
 * record or a system-preset record gets an error, and each record that is found has its number set
 * as the entity's bill number.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 
 * <p/>
 * 成本子要素删除校验
 * <p/>
 *
 */
public class SubElementDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateDeleteBy(dataEntity);
        }
    }

    private void validateDeleteBy(ExtendedDataEntity dataEntity) {
        // Loads by primary key; a key with no stored row skips every check and adds no error.
        DynamicObject select = BusinessDataServiceHelper.loadSingle(
                dataEntity.getDataEntity().getPkValue(), "cad_subelement");
        if (select == null) {
            return;
        }
        
        String number = select.getString("number");
        boolean enable = select.getBoolean("enable");
        // The stored number is set as the entity's bill number before any check, so even a
        // rejected entity carries it.
        dataEntity.setBillNo(ResManager.loadKDString(number, "SubElementDeleteValidator_0",
                "SubElementDeleteValidator_0", new Object[0]));

        // Returns early, so a disabled record that is also system-preset gets only the disabled
        // error.
        if (!enable) {
            addErrorMessage(dataEntity, ResManager.loadKDString("数据已禁用，不能删除。", "SubElementDeleteValidator_1",
                    "bd-cad-opplugin", new Object[0]));
            return;
        }
        
        if (select.getBoolean("issystem")) {
            addErrorMessage(dataEntity, ResManager.loadKDString("系统预置的成本子要素不允许删除。", "SubElementDeleteValidator_2",
                    "bd-cad-opplugin", new Object[0]));
        }

    }
}
