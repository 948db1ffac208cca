/*
 * Checks a material cost record before it is saved, one data entity per call. It rejects a record
 * that duplicates an enabled record with the same cost type, material, version and auxiliary
 * property. It also rejects a record missing a price-affecting auxiliary property, entry rows with
 * a repeated sub-element or a negative standard cost, and, when the record has no source, a
 * missing cost type or a cost type that already holds records with source "1". Errors are
 * collected rather than stopping the check, so one record can get several messages.
 */
package kd.bd.macc.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.macc.common.constant.CommonOp;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MatCostSaveOpValidate extends ImportSaveOpValidate {
    @Override
    protected void validateSave(ExtendedDataEntity dataEntity) {
        List<QFilter> filters = new ArrayList<>();
        QFilter qfEnable = new QFilter("enable", "=", true);
        filters.add(qfEnable);
        StringBuilder sg = new StringBuilder();
        sg.append(ResManager.loadKDString("保存失败。当前成本类型下，", "MatCostSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
        DynamicObject costtype = (DynamicObject) dataEntity.getValue("costtype");
        // An empty cost type reads as 0 here; the source check below reports it.
        QFilter f1 = new QFilter("costtype", "=", CadEmptyUtils.isEmpty(costtype) ? 0L : costtype.get("id"));
        filters.add(f1);
        DynamicObject material = (DynamicObject) dataEntity.getValue("material");
        sg.append(getCombineStr(ResManager.loadKDString("物料", "MatCostSaveOpValidate_1", "macc-cad-opplugin", new Object[0]), material.get("number"), material.get("name")));
        QFilter f2 = new QFilter("material", "=", material.get("id"));
        filters.add(f2);
        // Excludes the record itself, so editing an existing record does not match itself.
        QFilter f3 = new QFilter("id", "!=", dataEntity.getDataEntity().get("id"));
        filters.add(f3);
        DynamicObject matversion = (DynamicObject) dataEntity.getValue("matversion");
        if (material.getBoolean("isenablematerialversion") && matversion != null) {
            QFilter f4 = new QFilter("matversion", "=", matversion.get("id"));
            filters.add(f4);
            sg.append(getCombineStr(ResManager.loadKDString("+物料版本", "MatCostSaveOpValidate_2", "macc-cad-opplugin", new Object[0]), matversion.get("number"), matversion.get("name")));
        }
        // auxptyId holds only the material's auxiliary properties flagged as affecting price, and
        // allAuxptyId holds all of them. isAuxprop becomes true when at least one affects price.
        Set<Long> auxptyId = new HashSet<>();
        Set<Long> allAuxptyId = new HashSet<>();
        Boolean isAuxprop = false;
        DynamicObjectCollection auxptyEntry = material.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject auxptyRow : auxptyEntry) {
            if (auxptyRow.getBoolean("isaffectprice")) {
                auxptyId.add(auxptyRow.getLong("auxpty.id"));
                isAuxprop = true;
            }
            allAuxptyId.add(auxptyRow.getLong("auxpty.id"));
        }
        DynamicObject auxpty = (DynamicObject) dataEntity.getValue("auxpty");
        // When any property affects price, the record must have an auxiliary value, and that
        // value's property at index 1 must contain the flexfield of each price-affecting property.
        // Either failure gives the same message.
        if (isAuxprop) {
            if (auxpty == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("辅助属性未填写。", "MatCostSaveOpValidate_3", "macc-cad-opplugin", new Object[0]));
            } else {
                Boolean notAuxpty = checkAuxptyExist(auxptyId, (String) auxpty.get(1));
                if (notAuxpty) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("辅助属性未填写。", "MatCostSaveOpValidate_3", "macc-cad-opplugin", new Object[0]));
                }
            }
        }
        // The auxiliary value narrows the duplicate search whenever it is set, whether or not any
        // property affects price.
        if (auxpty != null) {
            filters.add(new QFilter("auxpty", "=", auxpty.getPkValue()));
            String auxptyInfo = CommonOp.getAuptyInfo(allAuxptyId, (String) auxpty.get(1));
            sg.append(ResManager.loadKDString("+辅助属性[", "MaterialCostSaveOpValidate_8", "macc-cad-opplugin", new Object[0])).append(auxptyInfo);
        }
        // The combined message is reported only if a match exists, so it may be partly built and
        // never used.
        boolean exists = QueryServiceHelper.exists("cad_matcostinfo", filters.toArray(new QFilter[0]));
        if (exists) {
            sg.append(ResManager.loadKDString("组合下已经设置了物料成本信息，不允许重复设置。", "MatCostSaveOpValidate_5", "macc-cad-opplugin", new Object[0]));
            addErrorMessage(dataEntity, sg.toString());
        }
        // Rows are counted from 1. With sub-elements 5, 7, 5, the third row is reported as a
        // repeat. A row with standard cost -1 is reported too, so one row can get two messages
        // with the same text.
        Set<Long> subelements = new HashSet<>();
        DynamicObjectCollection entry = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        int i = 1;
        for (DynamicObject en : entry) {
            if (subelements.contains(en.getLong("subelement.id"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s", "MatCostSaveOpValidate_9", "macc-cad-opplugin", new Object[0]), i));
            } else {
                subelements.add(en.getLong("subelement.id"));
            }
            if (en.getBigDecimal("standardcost").compareTo(BigDecimal.ZERO) < 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s", "MatCostSaveOpValidate_9", "macc-cad-opplugin", new Object[0]), i));
            }
            i++;
        }
        // The source checks run only when source is empty. The return on a missing cost type skips
        // only the remaining source check, since it comes last.
        String source = (String) dataEntity.getValue("source");
        if (CadEmptyUtils.isEmpty(source)) {
            DynamicObject costType = (DynamicObject) dataEntity.getValue("costtype");
            if (CadEmptyUtils.isEmpty(costType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。请填写成本类型。", "MatCostSaveOpValidate_7", "macc-cad-opplugin", new Object[0]));
                return;
            }
            QFilter filter = new QFilter("costtype", "=", costType.getLong("id"));
            filter.and(new QFilter("source", "=", "1"));
            // Any record in this cost type with source "1" blocks a manual save, even one for
            // another material. Only the material field is loaded, since only the count matters.
            DynamicObject[] selectMatcostinfo = BusinessDataServiceHelper.load("cad_matcostinfo", "material", new QFilter[]{filter});
            if (selectMatcostinfo.length > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。物料成本信息在进行卷算更新后，不允许手工编辑,请通过成本更新操作更新。", "MatCostSaveOpValidate_8", "macc-cad-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns true as soon as one loaded property's flexfield is not a substring of flex. It
     * returns false when there are no ids, or when every flexfield is found.
     */
    private Boolean checkAuxptyExist(Set<Long> auxptyId, String flex) {
        Boolean isNotExist = false;
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty) {
            if (!flex.contains(aux.getString("flexfield"))) {
                isNotExist = true;
                break;
            }
        }
        return isNotExist;
    }
}
