/*
 * When the transaction begins, this plugin fills the BOM release date on each record that has
 * none. It copies the audit date if one is set; otherwise it stamps both the release and audit
 * dates with the current time.
 */
package kd.bd.macc.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * BOM-bom下达
 *
 */
public class CadBomAuditOpPlugin extends AbstractOperationServicePlugIn {
	/**
	 * 添加操作需要加载的字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("synctime");// 下达日期
		fieldKeys.add("auditdate");// 审核日期
	}

	// 操作执行的事务开始时，执行本事件。
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities != null && dataEntities.length > 0) {
			for (DynamicObject data : dataEntities) {
				// One timestamp per record keeps the release and audit dates identical when both
				// are filled here.
				Date date = new Date();
				// 下达日期
				if (data.getDate("synctime") == null) {
					Date auditdate = data.getDate("auditdate");
					if (auditdate != null) {
						data.set("synctime", auditdate);
					} else {
						data.set("synctime", date);
						data.set("auditdate", date);
					}
				}
			}
		}
	}
}
