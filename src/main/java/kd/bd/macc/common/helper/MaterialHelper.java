/*
 * Reads a material's version-enabled and aux-property-enabled flags through DynamicObjDataUtil, so
 * a null material or one that lacks the property reads as false rather than failing.
 */
package kd.bd.macc.common.helper;

import kd.bd.macc.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料的版本、辅助属性启用标识
 */
public class MaterialHelper {

    /** 物料是否启用版本 */
    public static boolean isEnableMaterialVersion(DynamicObject material) {
        return DynamicObjDataUtil.getDynamicObjectBooleanData(material, "isenablematerialversion");
    }

    /** 物料是否启用辅助属性 */
    public static boolean isUseAuxpty(DynamicObject material) {
        return DynamicObjDataUtil.getDynamicObjectBooleanData(material, "isuseauxpty");
    }
}
