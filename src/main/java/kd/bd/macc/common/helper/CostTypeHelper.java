package kd.bd.macc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本类型
 */
public class CostTypeHelper {

    /** Whether the cost type (cad_costtype) keeps material versions: its flag isusematversion. */
    public static Boolean isUseMatVersion(Long costTypeId) {
        DynamicObject costType = BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
        // A cost type that does not load reads as false rather than failing, so the Boolean is
        // never null.
        return costType != null && costType.getBoolean("isusematversion");
    }
}
