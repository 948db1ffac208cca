/*
 * Submit operation for process routes. It registers three validators, asks for the header and
 * entry fields they and the save need to be loaded, and after the transaction fills in a missing
 * sync time. Validators run before endOperationTransaction, so a row submitted without a sync time
 * is checked with "null" in its duplicate keys and only then stamped with the current time.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工艺路线提交插件
 */

public class CadRouterSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // CadRouterOpValidate checks required fields and in-batch duplicates, and
        // CadRouterSubmitValidate acts only when the operation key is submit.
        e.addValidator(new CadRouterOpValidate());
        e.addValidator(new CadRouterSubmitValidate());
        e.addValidator(new CadBomAndRouterManuorgValidate());

    }

    /**
     * Listing a field here is what gets its value loaded into the data entities that the
     * validators and endOperationTransaction receive. Any field a validator reads, such as
     * version, routereplace or materialgroup, must appear in this list.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("manuorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("synctime");
        e.getFieldKeys().add("canceler");
        e.getFieldKeys().add("canceltime");
        // Repeats createorg and number from above; removing one copy still leaves both requested.
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("processtype");
        e.getFieldKeys().add("ismainprocess");
        e.getFieldKeys().add("bomversion");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("materialgroup");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("routereplace");
        // Entry fields are named as the entry key followed by the field, such as processentry.seq.
        e.getFieldKeys().add("entryentity.processseq");
        e.getFieldKeys().add("entryentity.processseqname");
        e.getFieldKeys().add("relentryentity");
        e.getFieldKeys().add("relentryentity.seqrelationseq");
        e.getFieldKeys().add("relentryentity.seqrelationparseq");
        e.getFieldKeys().add("relentryentity.transferprocessno");
        e.getFieldKeys().add("relentryentity.parallelration");
        e.getFieldKeys().add("relentryentity.turnoutprocessno");
        e.getFieldKeys().add("processentry");
        e.getFieldKeys().add("processentry.seq");
        e.getFieldKeys().add("processentry.parent");
        e.getFieldKeys().add("processentry.operationno");
        e.getFieldKeys().add("processentry.machiningtype");
        e.getFieldKeys().add("processentry.purchaseorg");
        e.getFieldKeys().add("processentry.productionorg");
        e.getFieldKeys().add("processentry.workcenter");
        e.getFieldKeys().add("processentry.productionworkshop");
        e.getFieldKeys().add("processentry.operation");
        e.getFieldKeys().add("processentry.oprctrlstrategy");
        e.getFieldKeys().add("processentry.upperratio");
        e.getFieldKeys().add("processentry.floorratio");
        e.getFieldKeys().add("processentry.basebatchqty");
        e.getFieldKeys().add("processentry.headqty");
        e.getFieldKeys().add("processentry.headunit");
        e.getFieldKeys().add("processentry.operationqty");
        e.getFieldKeys().add("processentry.operationunit");
        e.getFieldKeys().add("processentry.issplit");
        e.getFieldKeys().add("processentry.splitqty");
        e.getFieldKeys().add("processentry.minworktime");
        e.getFieldKeys().add("processentry.isprocessoverlap");
        e.getFieldKeys().add("processentry.minoverlaptime");
        e.getFieldKeys().add("processentry.overlapqty");
        e.getFieldKeys().add("processentry.settlementunit");
        e.getFieldKeys().add("processentry.settlementcoefficient");
        e.getFieldKeys().add("processentry.supplier");
        e.getFieldKeys().add("processentry.entrymaterial");
        e.getFieldKeys().add("processentry.storagepoint");
        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("subentryentity.resource");
        e.getFieldKeys().add("actentryentity");
        e.getFieldKeys().add("actentryentity.processstage");
        e.getFieldKeys().add("actentryentity.standardformula");
        e.getFieldKeys().add("actentryentity.standardformula1");
        e.getFieldKeys().add("actentryentity.baseqty");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        //同步时间为空时设置为当前时间并保存
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Only rows with no sync time are changed; an existing time is kept.
            if (dataEntity.get("synctime") == null) {
                dataEntity.set("synctime", TimeServiceHelper.now());
            }
        }
        // Writes every entity of the operation back, including rows whose sync time was already
        // set, so the stamped times are stored.
        SaveServiceHelper.update(dataEntities);

    }
}
