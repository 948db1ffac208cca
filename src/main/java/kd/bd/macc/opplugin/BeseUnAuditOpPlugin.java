/*
 * This plugin reverses the audit stamp. On the unaudit operation it clears auditor and audit date
 * on every record and saves the records inside the transaction, using the same fields the audit
 * plugin fills.
 */
package kd.bd.macc.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反审核
 */
public class BeseUnAuditOpPlugin extends AbstractOperationServicePlugIn {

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
        // Only the unaudit key triggers the clear-and-save; other keys leave the records
        // untouched.
        if ("unaudit".equals(opkey)) {
            for (DynamicObject data : dataEntities) {
                data.set("auditor", null);// 审核员
                // The id column is nulled along with the reference, so no auditor id is left
                // behind.
                data.set("auditor_id", null);// 审核员
                data.set("auditdate", null);// 审核日期
            }
            SaveServiceHelper.save(dataEntities);
        }
    }
}
