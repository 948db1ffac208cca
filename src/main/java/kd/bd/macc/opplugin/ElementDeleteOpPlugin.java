/*
 * Hooks into the deletion of a cost element. It registers ElementDeleteValidator, which rejects
 * system-preset elements and elements that still have sub-elements. Before the delete transaction,
 * delDetailData opens a required transaction and closes it straight away when there are entities
 * to delete. afterExecuteOperationTransaction only defers to the base class.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 成本要素删除的操作插件
 */
public class ElementDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ElementDeleteValidator());
        super.onAddValidators(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        delDetailData(dataEntities);
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * 有数据时开启事务后直接关闭，事务内不做任何操作
     */
    public void delDetailData(DynamicObject[] dataEntities) {
        // A null or empty entity array returns without touching any transaction.
        if(dataEntities==null||dataEntities.length==0 ){
            return;
        }

        TXHandle required = TX.required();
        required.close();
    }

}
