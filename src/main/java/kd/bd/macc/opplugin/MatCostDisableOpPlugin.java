/*
 * Stamps disabled material cost records with who disabled them and when. After the transaction's
 * main work, it collects the ids of records whose enable reads "0" and reloads those records as
 * cad_matcostinfo. It then gives them the current user as disabler and one shared current time as
 * disable date, and saves them. With no such record, nothing is loaded or saved.
 */
package kd.bd.macc.opplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MatCostDisableOpPlugin extends AbstractOperationServicePlugIn {
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        Long disablerId = Long.valueOf(RequestContext.get().getUserId());
        Date dTime = TimeServiceHelper.now();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject data : datas) {
            if ("0".equals(data.getString("enable"))) {
                ids.add(data.getLong("id"));
            }
        }
        if (ids.size() == 0) {
            return;
        }
        // The reloaded objects, not the operation's entities, carry the new values.
        DynamicObject[] materialCost = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));
        for (DynamicObject mat : materialCost) {
            mat.set("disabler", disablerId);
            mat.set("disabledate", dTime);
        }
        SaveServiceHelper.save(materialCost);
    }
}
