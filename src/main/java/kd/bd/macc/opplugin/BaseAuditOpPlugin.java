/*
 * On the audit operation, this plugin stamps each record with the current user as auditor and the
 * current time as audit date, then saves the records before the transaction commits.
 * onPreparePropertys adds the auditor and audit date keys to the fields the operation loads, and
 * endOperationTransaction then writes those fields.
 */
package kd.bd.macc.opplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审核时记录审核人和审核日期
 */
public class BaseAuditOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 添加操作需要加载的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");// 审核日期
    }

    /**
     * 事务执行后，事务提交前执行
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities(); // 所有数据
        String opkey = e.getOperationKey();
        // Any other operation key bound to this plugin passes through with no change and no save.
        if ("audit".equals(opkey)) {
            for (DynamicObject data : dataEntities) {
                data.set("auditor", RequestContext.get().getUserId());// 审核员
                // The user id is written both to the reference field and to its id column, so both
                // carry the same auditor.
                data.set("auditor_id", RequestContext.get().getUserId());// 审核员
                data.set("auditdate", TimeServiceHelper.now());// 审核日期
            }
            SaveServiceHelper.save(dataEntities);
        }
    }
}
