/*
 * Rejects the deletion of a cost element that is preset by the system or that still has
 * cad_elementdetail rows pointing to it. Each entity is reloaded from cad_element by its primary
 * key, so both checks use the stored values. The same element can receive both errors.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素删除校验
 */
public class ElementDeleteValidator extends AbstractValidator {
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateDeleteBy(dataEntity);
        }
    }

    private void validateDeleteBy(ExtendedDataEntity dataEntity) {
        // If the element is no longer stored, no check applies and this validator raises nothing.
        DynamicObject select = BusinessDataServiceHelper.loadSingle(dataEntity.getDataEntity().getPkValue(), "cad_element");
        if (select == null) {
            return;
        }
        String number = select.getString("number");
        if (select.getBoolean("issystem")) {
            // The bill number is set to a label holding the element number, so the error can be
            // matched to its row.
            dataEntity.setBillNo(String.format(ResManager.loadKDString("编码为%s", "ElementDeleteValidator_0", "bd-cad-opplugin", new Object[0]), number));
            addErrorMessage(dataEntity, ResManager.loadKDString("系统预置的成本要素不允许删除。", "ElementDeleteValidator_1", "bd-cad-opplugin", new Object[0]));
        }
        String eleId = select.getString("id");
        // The id string is parsed back into a long to match the element field. Only the element
        // column is queried because only the presence of a row matters.
        QFilter filter = new QFilter("element", "=",Long.parseLong(eleId));
        DynamicObjectCollection selects = QueryServiceHelper.query("cad_elementdetail", "element", new QFilter[]{filter});
        if (selects == null || selects.isEmpty()) {
            return;
        }
        dataEntity.setBillNo(ResManager.loadKDString("", "ElementDeleteValidator_2", "bd-cad-opplugin", new Object[0]));
        addErrorMessage(dataEntity, ResManager.loadKDString("当前成本要素下匹配了成本子要素，请先删除成本子要素。", "ElementDeleteValidator_3", "bd-cad-opplugin", new Object[0]));
    }
}
