/*
 * Operation plugin for routing records that registers two validators and declares the header and
 * entry fields the operation loads. At the end of the operation transaction it fills sync time,
 * its timestamp and a key column. A missing synctime is first set to TimeServiceHelper.now() and
 * then copied as epoch milliseconds into synctimestamp. keycol is derived from the material's
 * master id and aux property id only when it is still empty. A final SaveServiceHelper.update
 * writes these values for the whole batch in one call.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bd.macc.common.helper.CalcKeyHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CadRouterOpPlugin extends AbstractOperationServicePlugIn {

	/**
	 * CadBomAndRouterManuorgValidate is shared with the BOM submit plugin.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CadRouterOpValidate());
		e.addValidator(new CadBomAndRouterManuorgValidate());
	}

	/**
	 * Keys with a collection prefix such as processentry. or relentryentity. load row fields.
	 * synctimestamp and keycol are listed because endOperationTransaction reads and sets them.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("manuorg");// 生产组织
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("auditor");// 审核人
		e.getFieldKeys().add("audittime");// 审核时间
		e.getFieldKeys().add("synctime"); // 同步时间
		e.getFieldKeys().add("canceler");// 作废人
		e.getFieldKeys().add("canceltime");// 作废时间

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

		e.getFieldKeys().add("entryentity.processseq");
		e.getFieldKeys().add("entryentity.processseqname");

		e.getFieldKeys().add("relentryentity");
		e.getFieldKeys().add("relentryentity.seqrelationseq");
		e.getFieldKeys().add("relentryentity.seqrelationparseq");
		/* 工序关系页签的转出工序、并行率、转入工序字段 */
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
		e.getFieldKeys().add("synctimestamp");
		e.getFieldKeys().add("keycol");
	}

	/**
	 * Values set in this method are stored only by the update call at its end.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			//为空同步时间赋为当前时间
			if (dataEntity.get("synctime") == null) {
				dataEntity.set("synctime", TimeServiceHelper.now());
			}
			//同步时间戳赋值
			if (dataEntity.getDate("synctime") != null) {
				// synctimestamp holds the sync time as milliseconds since the epoch; a sync time
				// one second after the epoch gives 1000.
				dataEntity.set("synctimestamp", dataEntity.getDate("synctime").getTime());
			}

			//更新keycol
			String keycol = dataEntity.getString("keycol");
			Long materialId = 0L;
			// material may hold a loaded object or a raw id. For an object the master id is read,
			// otherwise the stored value itself.
			if (dataEntity.get("material") instanceof DynamicObject) {
				materialId = dataEntity.getLong("material.masterid");
			} else {
				materialId = dataEntity.getLong("material");
			}
			Long auxptyId = 0L;
			// Aux property is read the same way, taking the object's id when it is loaded.
			if (dataEntity.get("auxproperty") instanceof DynamicObject) {
				auxptyId = dataEntity.getLong("auxproperty.id");
			} else {
				auxptyId = dataEntity.getLong("auxproperty");
			}
			// keycol is computed only when a material is set and keycol is empty, so an existing
			// key is never overwritten here. Example: master id 2001 with no aux property gives
			// the map {material=2001, auxproperty=0} for getCalcKey.
			if (!CadEmptyUtils.isEmpty(materialId) && CadEmptyUtils.isEmpty(keycol)) {
				// 在工艺路线创建组织下，产品编码、辅助属性相同，同步来源相同的工艺路线最多只能有一条
				Map<String, Object> keycolMap = new HashMap<String, Object>(16);
				keycolMap.put("material", materialId);
				keycolMap.put("auxproperty", auxptyId);
				dataEntity.set("keycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol());
			}
		}
		// One update call saves the changed sync time, timestamp and keycol for every record in
		// the batch.
		SaveServiceHelper.update(dataEntities);
	}

}
