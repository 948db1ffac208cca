/*
 * Audits material cost records and, for those that qualify, creates a matching effective cost
 * result. The validator marks qualifying ids in resultIds. endOperationTransaction then reloads
 * the records whose status reads C, stamps and saves them, and passes the marked ones to
 * updateCalcEffectiveResult, which builds one cad_calceffectiveresult per record and saves them
 * together. The shared set links the two phases, so validation has to run before the end of the
 * transaction, and nothing here clears it.
 */
package kd.bd.macc.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.macc.common.utils.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * On audit, the validator picks the qualifying records, and each that is audited gets one
 * cad_calceffectiveresult at the end of the transaction. Audited records get their auditor, audit
 * time and default effective and expiry dates.
 */
public class MatCostAuditOpPlugin extends AbstractOperationServicePlugIn {
    /** Records that qualified for an effective result at validation. */
    private final Set<Long> resultIds = new HashSet<>(16);

    /**
     * Adds the fields the validator reads, so they are loaded on the operation's data entities.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costtype");
        fieldKeys.add("status");
        fieldKeys.add("enable");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                // Nothing is written here: a record that another validator rejects, or whose
                // transaction rolls back, is not audited and gets no result.
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject matInfo = dataEntity.getDataEntity();
                    String type = matInfo.getString("costtype.type");
                    // A record qualifies only when all three hold: its cost type's type is not
                    // "1", its status is "B" and enable is "1". For example, a record with status
                    // "C" is skipped whatever its cost type.
                    if (!"1".equals(type) && "B".equals(matInfo.getString("status")) && "1".equals(matInfo.getString("enable"))) {
                        resultIds.add(matInfo.getLong("id"));
                    }
                }
            }
        });
    }

    /**
     * The user id and one timestamp are taken once, so every record in the batch gets the same
     * auditor and audit time.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        Long auditorId = Long.valueOf(RequestContext.get().getUserId());
        Date dTime = TimeServiceHelper.now();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject data : datas) {
            // Only records whose status reads "C" at this point are stamped. The rest of the batch
            // is left as it is.
            if ("C".equals(data.getString("status"))) {
                ids.add(data.getLong("id"));
            }
        }
        // With no such record, nothing is loaded or saved and no result is created.
        if (ids.size() == 0) {
            return;
        }
        // Loads fresh cad_matcostinfo objects by id. These, not the operation's entities, are
        // changed and saved.
        DynamicObject[] materialCost = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));
        for (DynamicObject mat : materialCost) {
            mat.set("auditor", auditorId);
            mat.set("audittime", dTime);
            mat.set("effectdate", DateUtils.getDefaultEffectDate());
            mat.set("expdate", DateUtils.getDeFaultExpDate());
        }
        // The stamped records are saved before the results are built. For example, if records 10,
        // 11 and 12 are audited and only 11 was marked at validation, one result is created, with
        // id 11.
        SaveServiceHelper.save(materialCost);
        // The records are reloaded by id above, so the result gets their entries and referenced ids.
        this.updateCalcEffectiveResult(Arrays.stream(materialCost).filter(mat -> resultIds.contains(mat.getLong("id"))).toArray(DynamicObject[]::new));
    }

    /**
     * Builds one result per record and saves them all in a single call. An empty array leads to no
     * save.
     */
    private void updateCalcEffectiveResult(DynamicObject[] matCost) {
        List<DynamicObject> calcResult = new ArrayList<>(16);
        for (DynamicObject mat : matCost) {
            DynamicObject calcEffectiveResult = BusinessDataServiceHelper.newDynamicObject("cad_calceffectiveresult");
            // The result reuses the record's primary key as its own id, so each record maps to the
            // result with the same id.
            calcEffectiveResult.set("id", mat.getPkValue());
            calcEffectiveResult.set("effectdate", DateUtils.getDefaultEffectDate());
            calcEffectiveResult.set("expdate", DateUtils.getDeFaultExpDate());
            calcEffectiveResult.set("costtype", mat.getLong("costtype.id"));
            // Material is stored by its master id, while the other references are stored by their
            // own ids.
            calcEffectiveResult.set("material", mat.getLong("material.masterid"));
            calcEffectiveResult.set("auxproperty", mat.getLong("auxpty.id"));
            calcEffectiveResult.set("matvers", mat.getLong("matversion.id"));
            calcEffectiveResult.set("bom", mat.getLong("bom.id"));
            calcEffectiveResult.set("processroute", mat.getLong("processroute.id"));
            calcEffectiveResult.set("ismaindata", 1);
            calcEffectiveResult.set("isleaf", "1");
            calcEffectiveResult.set("processroute", mat.getLong("processroute.id"));
            DynamicObjectCollection calEntry = calcEffectiveResult.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection matEntry = mat.getDynamicObjectCollection("entryentity");
            // Each cost entry row becomes one result row with quantity one, and with both price
            // and standard price set to the row's standard cost. A record with no rows gives a
            // result with no rows.
            for (DynamicObject matEn : matEntry) {
                DynamicObject entry = calEntry.addNew();
                entry.set("element", matEn.getLong("element.id"));
                entry.set("subelement", matEn.getLong("subelement.id"));
                entry.set("qty", BigDecimal.ONE);
                entry.set("price", matEn.getBigDecimal("standardcost"));
                entry.set("stdprice", matEn.getBigDecimal("standardcost"));
                entry.set("datatype", "2");
            }
            calcResult.add(calcEffectiveResult);
        }
        if (calcResult.size() > 0) {
            SaveServiceHelper.save(calcResult.toArray(new DynamicObject[0]));
        }
    }
}
