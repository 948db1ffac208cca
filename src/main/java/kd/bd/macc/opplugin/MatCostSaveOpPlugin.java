/*
 * Validates and post-processes material cost saves. Validation is done by MatCostSaveOpValidate.
 * After the transaction, and only for the save operation, records whose cost type does not use
 * material versions have their version cleared and are written back. CommonOp.updateData then runs
 * for cad_matcostinfo whatever the operation key.
 */
package kd.bd.macc.opplugin;

import java.util.List;

import kd.bd.macc.common.constant.CommonOp;
import kd.bd.macc.common.helper.CostTypeHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MatCostSaveOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Makes the fields that the validator and the version check read available on the data
     * entities.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("element");
        fieldKeys.add("auxpty");
        fieldKeys.add("source");
        fieldKeys.add("costtype");
        fieldKeys.add("matversion");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MatCostSaveOpValidate());
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("save".equals(e.getOperationKey())) {
            for (DynamicObject matCost : dataEntities) {
                // A record whose cost type does not use versions keeps no version, so any version
                // set on it is dropped before the update.
                if (!CostTypeHelper.isUseMatVersion(matCost.getLong("costtype.id"))) {
                    matCost.set("matversion", null);
                }
            }
            SaveServiceHelper.update(dataEntities);
        }
        CommonOp.updateData(e, "cad_matcostinfo", true, true);
    }
}
