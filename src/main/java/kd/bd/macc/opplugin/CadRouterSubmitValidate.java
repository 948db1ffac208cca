/*
 * Adds submit-only checks for process routes that reference a material. The route name must be
 * filled, and if the material uses auxiliary properties and at least one of them affects price,
 * the route's auxiliary property must be set.
 */
package kd.bd.macc.opplugin;

import kd.bd.macc.common.helper.MaterialHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工艺路线提交时校验
 */
public class CadRouterSubmitValidate extends AbstractValidator {
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs != null && objs.length > 0) {
            // Any other operation key passes without checks; the comparison ignores case.
            if ("submit".equalsIgnoreCase(operate)) {
                for (ExtendedDataEntity obj : objs) {
                    DynamicObject dataEntity = obj.getDataEntity();
                    if (dataEntity != null) {
                        DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dataEntity, "material");
                        // Rows without a material are not checked here at all, whatever their
                        // process type.
                        if (material != null) {
                            if (CadEmptyUtils.isEmpty(dataEntity.getString("name"))) {
                                this.addErrorMessage(obj, String.format(ResManager
                                        .loadKDString("工艺路线名称不能为空。", "CadRouterSubmitValidate_0", "bd-macc-opplugin", new Object[0])));
                            } else {
                                // The auxiliary property is checked only once the name is present,
                                // so a row missing both reports only the name error.
                                Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
                                Boolean isAffectPricesForAuxpty = isAffectPricesForAuxpty(material);
                                if (isUseAuxpty && isAffectPricesForAuxpty && dataEntity.get("auxproperty") == null) {
                                    this.addErrorMessage(obj, String.format(ResManager
                                            .loadKDString("物料编码[%s]启用了辅助属性，影响价格的辅助属性必录。", "CadRouterSubmitValidate_1", "bd-macc-opplugin", new Object[0])
                                            , DynamicObjDataUtil.getDynamicObjectStringData(material, "number")));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 物料的辅助属性中是否存在影响价格的辅助属性
     */
    private Boolean isAffectPricesForAuxpty(DynamicObject material) {
        // Returns true at the first row flagged as affecting price; an empty entry list gives
        // false, so then no auxiliary property is required.
        DynamicObjectCollection auxptyEntry = material.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject auxptyRow : auxptyEntry) {
            if (auxptyRow.getBoolean("isaffectprice")) {
                return true;
            }
        }
        return false;
    }
}
