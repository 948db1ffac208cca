/*
 * Stops material cost records from being unaudited while they are in use, and clears matching
 * cad_calceffectiveresult rows for the ones that are unaudited. onPreparePropertys loads the
 * fields the validator reads. The validator rejects a record if an audited cal_costrecord or
 * cal_initbill entry in its date range uses the same cost type, material, matversion and auxpty;
 * otherwise it may queue the key in resultIds. endOperationTransaction then deletes the result
 * rows whose keys were queued and are still among the operation's entities.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 
 * <p>
 * 物料成本反审核op
 * 
 */
public class MatCostUnAuditOpPlugin extends AbstractOperationServicePlugIn {
	/**
	 * Primary keys whose cad_calceffectiveresult rows are deleted under the same keys at the end
	 * of the transaction, for the records that are unaudited there.
	 */
	private final Set<Long> resultIds = new HashSet<>(16);

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here is loaded onto the entities before validation; the validator and
        // isBeUsed read all of them, including costtype.type and the ids of the base-data fields.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costtype");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("material");
        fieldKeys.add("matversion");
        fieldKeys.add("auxpty");
        fieldKeys.add("status");
        fieldKeys.add("enable");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Each entity is either rejected with an error or considered for queuing, so a
                // referenced record is never queued for result deletion.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject matInfo = dataEntity.getDataEntity();
                    //已被引用则不允许反审核
                    if (isBeUsed(matInfo)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("反审核失败，数据已被引用。", "MatCostUnAuditOpPlugin_0",
                                        "bd-macc-opplugin", new Object[0]));
                    } else {
                        String type = matInfo.getString("costtype.type");
                        // A key is queued only when the cost type's type is not "1", status is "C"
                        // and enable is "1"; for example, type "2", status "C" and enable "1"
                        // queues it, while any other status does not.
                        if (!"1".equals(type) && "C".equals(matInfo.getString("status"))
                                && "1".equals(matInfo.getString("enable"))) {
                            // The key is converted through its string form to Long, so a
                            // non-numeric key would throw NumberFormatException here.
                            resultIds.add(Long.valueOf(String.valueOf(matInfo.getPkValue())));
                        }
                    }
                }
            }

            // Returns true at the first of two existence queries that finds a match, so
            // cal_initbill is queried only when cal_costrecord has none.
            private Boolean isBeUsed(DynamicObject matInfo) {
            	List<QFilter> qfList = new ArrayList<>(10);
                List<QFilter> baseList = new ArrayList<>(10);
                // These shared conditions are the same cost type via costaccount, a bizdate inside
                // effectdate to expdate with both ends inclusive, and billstatus "C".
                baseList.add(new QFilter("costaccount.costtype", "=", matInfo.getLong("costtype.id")));
                baseList.add(new QFilter("bizdate", ">=", matInfo.getDate("effectdate")));
                baseList.add(new QFilter("bizdate", "<=", matInfo.getDate("expdate")));
                baseList.add(new QFilter("billstatus", "=", "C"));
                
                // 成本记录单据分录
                qfList.add(new QFilter("entry.material", "=", matInfo.getLong("material.id")));
                // Material, mversion and assist must all equal the record's values, with
                // accounttype "D".
                qfList.add(new QFilter("entry.mversion", "=", matInfo.getLong("matversion.id")));
                qfList.add(new QFilter("entry.assist", "=", matInfo.getLong("auxpty.id")));
                qfList.add(new QFilter("entry.accounttype", "=", "D"));
                qfList.addAll(baseList);
                boolean exists = QueryServiceHelper.exists("cal_costrecord", qfList.toArray(new QFilter[0]));
                if (exists) {
                    return true;
                }
                // 期初单据分录
                qfList.clear();
                qfList.add(new QFilter("entryentity.material", "=", matInfo.getLong("material.id")));
                qfList.add(new QFilter("entryentity.mversion", "=", matInfo.getLong("matversion.id")));
                qfList.add(new QFilter("entryentity.assist", "=", matInfo.getLong("auxpty.id")));
                qfList.add(new QFilter("entryentity.accounttype", "=", "D"));
                qfList.addAll(baseList);
                exists = QueryServiceHelper.exists("cal_initbill", qfList.toArray(new QFilter[0]));
                if (exists) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject data : e.getDataEntities()) {
            ids.add(Long.valueOf(String.valueOf(data.getPkValue())));
        }
        // Keeps only keys that are both among this operation's entities and queued during
        // validation; for example, entities {1,2,3} and resultIds {2,3,9} leave {2,3}.
        ids.retainAll(resultIds);
        // Skips the delete call entirely when no key matches.
        if (ids.size() > 0) {
            DeleteServiceHelper.delete(
                    EntityMetadataCache.getDataEntityType("cad_calceffectiveresult"),
                    ids.toArray());
        }
    }
}
