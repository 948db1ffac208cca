/*
 * Deletes cost sub-elements after first removing the cad_elementdetail rows whose subelement
 * points at them. onAddValidators sets the ignorerefentityids option to that same detail entity
 * and registers SubElementDeleteValidator. Before the operation's transaction runs, delDetailData
 * collects the detail ids for the whole batch in one query and deletes them inside a transaction
 * handle.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 
 * <p/>
 * 成本子要素删除op
 * <p/>
 *
 */
public class SubElementDeleteOpPlugin extends AbstractOperationServicePlugIn {
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Names cad_elementdetail, the entity whose rows delDetailData removes before the
        // sub-elements themselves are deleted.
        this.getOption().setVariableValue("ignorerefentityids", "cad_elementdetail");
        e.addValidator(new SubElementDeleteValidator());
        super.onAddValidators(e);
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //删除关联的要素明细
        delDetailData(e.getDataEntities());
        super.beforeExecuteOperationTransaction(e);
    }
    
    /**
	 * 根据成本子要素删除对应的成本要素明细
	 * @param datas 待删除的成本子要素
	 */
	public void delDetailData(DynamicObject[] datas) {
		// A null or empty batch returns at once, with no query and no transaction opened.
		if (datas == null || datas.length == 0) {
			return;
		}
		// 根据成本子要素查询对应的成本要素明细
		List<Object> ids = new ArrayList<>(10);
		for (DynamicObject data : datas) {
			ids.add(data.getPkValue());
		}
		// A single "in" filter over every key covers the whole batch in one query.
		QFilter filter = new QFilter("subelement", "in", ids);
		DynamicObjectCollection selects = QueryServiceHelper.query("cad_elementdetail", "id", new QFilter[] { filter });
		// With no detail rows found, no transaction is opened.
		if (selects == null || selects.isEmpty()) {
			return;
		}
		List<Object> delIds = new ArrayList<>();
		selects.forEach(s -> {
			delIds.add(s.getLong("id"));
		});
		// Since each selected row adds one id, this check only matters if the query returns no
		// rows.
		if(delIds.isEmpty())
			return;
		// 在事务中删除明细
		TXHandle tx = TX.required();
		// A failed delete marks the transaction for rollback and is rethrown, so the sub-elements stay.
		try {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_elementdetail");
			DeleteServiceHelper.delete(mainEntityType, delIds.toArray(new Object[0]));
		} catch (Exception e) {
			// 设置异常发生的时候回滚整个事务
			tx.markRollback();
			throw e;
		} finally {
			// 事务完成，关闭tx
			tx.close();
		}
	}

}
