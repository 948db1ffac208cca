/*
 * Guards and finishes the enable operation for material cost records. The validator rejects a
 * record when another enabled record already covers the same cost type and material, and, where
 * they apply, the same material version and auxiliary property. It also builds a message naming
 * that combination. After the transaction, records whose enable is true are reloaded and their
 * disabler and disable date are cleared, reversing what the disable operation sets.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.macc.common.constant.CommonOp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MatCostEnableOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Makes the four reference fields the validator reads available on the operation's data
     * entities.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costtype");
        fieldKeys.add("material");
        fieldKeys.add("matversion");
        fieldKeys.add("auxpty");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject matCost = dataEntity.getDataEntity();
                    // The filters always include enable = true, the cost type, the material and id
                    // != this record. The version and auxiliary property are added only when
                    // present.
                    List<QFilter> filters = new ArrayList<>();
                    QFilter qfEnable = new QFilter("enable", "=", true);
                    filters.add(qfEnable);
                    StringBuilder sg = new StringBuilder();
                    // The message is built alongside the filters but reported only when a match
                    // exists. For material number M01 named Steel, it gains a segment such as
                    // label[M01/Steel].
                    sg.append(ResManager.loadKDString("启用失败。当前成本类型下，", "MatCostEnableOpPlugin_0", "macc-cad-opplugin", new Object[0]));
                    DynamicObject costtype = (DynamicObject) matCost.get("costtype");
                    QFilter f1 = new QFilter("costtype", "=", costtype.get("id"));
                    filters.add(f1);
                    DynamicObject material = (DynamicObject) matCost.get("material");
                    sg.append(MatCostEnableOpPlugin.this.getCombineStr(ResManager.loadKDString("物料", "MatCostEnableOpPlugin_1", "macc-cad-opplugin", new Object[0]), material.get("number"), material.get("name")));
                    QFilter f2 = new QFilter("material", "=", material.get("id"));
                    filters.add(f2);
                    // Excluding the record's own id keeps it from counting as its own duplicate.
                    QFilter f3 = new QFilter("id", "!=", matCost.getPkValue());
                    filters.add(f3);
                    DynamicObject matversion = (DynamicObject) matCost.get("matversion");
                    // The version narrows the check only when the material enables versions and
                    // the record has one. Otherwise, records with any version collide.
                    if (material.getBoolean("isenablematerialversion") && matversion != null) {
                        QFilter f4 = new QFilter("matversion", "=", matversion.get("id"));
                        filters.add(f4);
                        sg.append(MatCostEnableOpPlugin.this.getCombineStr(ResManager.loadKDString("+物料版本", "MatCostEnableOpPlugin_2", "macc-cad-opplugin", new Object[0]), matversion.get("number"), matversion.get("name")));
                    }
                    // All of the material's auxiliary property ids go to CommonOp.getAuptyInfo,
                    // whether or not they affect price. They are passed with the record's
                    // auxiliary value, whose property at index 1 is read as a string, to describe
                    // it in the message.
                    Set<Long> allAuxptyId = new HashSet<>(16);
                    DynamicObjectCollection auxptyEntry = material.getDynamicObjectCollection("auxptyentry");
                    for (DynamicObject auxptyRow : auxptyEntry) {
                        allAuxptyId.add(auxptyRow.getLong("auxpty.id"));
                    }
                    DynamicObject auxpty = (DynamicObject) matCost.get("auxpty");
                    if (auxpty != null) {
                        filters.add(new QFilter("auxpty", "=", auxpty.getPkValue()));
                        String auxptyInfo = CommonOp.getAuptyInfo(allAuxptyId, (String) auxpty.get(1));
                        sg.append(String.format(ResManager.loadKDString("+辅助属性[%s", "MatCostEnableOpPlugin_8", "macc-cad-opplugin", new Object[0]), auxptyInfo));
                    }
                    // One existing match is enough. The error is attached to this record only, and
                    // the other records in the batch are checked on their own.
                    boolean exists = QueryServiceHelper.exists("cad_matcostinfo", filters.toArray(new QFilter[0]));
                    if (exists) {
                        sg.append(ResManager.loadKDString("组合下已经设置了物料成本信息，不允许重复设置。", "MatCostEnableOpPlugin_4", "macc-cad-opplugin", new Object[0]));
                        addErrorMessage(dataEntity, sg.toString());
                    }
                }
            }
        });
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dyMatCost = e.getDataEntities();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject matCost : dyMatCost) {
            // Only records whose enable reads true after the transaction get their disable fields
            // reset.
            if (matCost.getBoolean("enable")) {
                ids.add(matCost.getLong("id"));
            }
        }
        if (ids.size() == 0) {
            return;
        }
        DynamicObject[] materialCost = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));
        for (DynamicObject mat : materialCost) {
            // Disabler is set to 0 and the disable date to null, clearing the values the disable
            // operation writes.
            mat.set("disabler", 0);
            mat.set("disabledate", null);
        }
        SaveServiceHelper.save(materialCost);
    }

    /**
     * Joins a label, number and name. For example, label X, number M01 and name Steel give
     * X[M01/Steel], and a null part appears as the text null.
     */
    private String getCombineStr(String str, Object number, Object name) {
        return str + "[" + number + "/" + name + "]";
    }
}
