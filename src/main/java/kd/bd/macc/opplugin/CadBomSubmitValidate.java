/*
 * Checks BOM records when the submit operation runs and adds one error message per failed check to
 * the record being checked, while also filling some default values into its rows. For each record
 * the header fields are checked in a fixed order, and the first header failure skips the rest of
 * that record. After the header, the co-product rows are checked (only when the co-product flag is
 * set) and then the component rows; a failing row only moves on to the next row, so one record can
 * collect several row messages. A material on a row is resolved to the object in its masterid
 * field when that field holds one, and the resolved object supplies the base unit, the
 * aux-property switch and the price-affecting aux list read by isAffectPricesForAuxpty. Component
 * rows get their unit, numerator and denominator defaulted and a computed quantity stored, and
 * that quantity limits the sum of the row's setup quantities.
 */
package kd.bd.macc.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bd.macc.common.helper.MaterialHelper;
import kd.bd.macc.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Works only through the inherited operate key, the data entities and addErrorMessage, so every
 * result of a check is a message attached to one ExtendedDataEntity.
 */
public class CadBomSubmitValidate extends AbstractValidator {

    private static final String MATERIAL = "material";

    /**
     * Field key read on a material to find its master object, which decides which key is compared
     * with a version's material and which object supplies units and aux settings.
     */
    private static final String MASTERID = "masterid";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * Returns without messages when there are no entities or the operate key is not submit
     * (compared case-insensitively); otherwise each record runs through the checks below in order.
     */
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs == null || objs.length <= 0) {
            return;
        }
        if ("submit".equalsIgnoreCase(operate)) {
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                // A record with no data entity is skipped without a message.
                if (bom == null) {
                    continue;
                }
                String number = DynamicObjDataUtil.getDynamicObjectStringData(bom, NUMBER);
                if (StringUtils.isBlank(number)) {
                    this.addErrorMessage(obj, ResManager.loadKDString("请填写“BOM编码”。", "CadBomSubmitValidate_0", "bd-mpdm-opplugin"));
                    continue;
                }
                // Each header check that fails ends with continue on the outer loop, so for
                // example a record missing both material and type gets only the material message.
                DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, MATERIAL);
                if (material == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“产品编码”。", "CadBomSubmitValidate_1", "bd-mpdm-opplugin")));
                    continue;
                }
                DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
                DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
                if (type == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“BOM类型”。", "CadBomSubmitValidate_2", "bd-mpdm-opplugin")));
                    continue;
                }
                // A version becomes mandatory when either the material's version switch or the BOM
                // type's isversion flag is true; when both are false a missing version passes.
                Boolean isenablematerialversion = MaterialHelper.isEnableMaterialVersion(material);
                Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");
                if ((isenablematerialversion || isVersion) && version == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“版本号”。", "CadBomSubmitValidate_3", "bd-mpdm-opplugin")));
                    continue;
                }
                DynamicObject versionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(version, MATERIAL);
                // The product's master key is the key of the masterid object when that field holds
                // an object, otherwise the product's own key. For example, a product whose
                // masterid object has key 100 matches a version whose material key is 100, even if
                // the product's own key is different.
                Object materialMaster = DynamicObjDataUtil.getDynamicObjectData(material, MASTERID);
                if (materialMaster instanceof DynamicObject) {
                    materialMaster = ((DynamicObject) materialMaster).getPkValue();
                } else {
                    materialMaster = material.getPkValue();
                }
                // The comparison only runs when the chosen version names a material, so a version
                // with no material passes; the message shows the product number and the version
                // name.
                if (versionMaterial != null
                        && (materialMaster == null || !materialMaster.equals(versionMaterial.getPkValue()))) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("产品编码[%1$s]不存在版本号[%2$s]。", "CadBomSubmitValidate_4", "bd-mpdm-opplugin"),
                            DynamicObjDataUtil.getDynamicObjectStringData(material, NUMBER),
                            DynamicObjDataUtil.getDynamicObjectStringData(version, NAME)));
                    continue;
                }
                // The aux property on the header is required only when the material uses aux
                // properties and at least one of its aux rows affects price.
                DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
                Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
                // Here the header material itself is passed, not its masterid object, whereas the
                // co-product and component checks pass the resolved master object.
                Boolean isAffectPricesForAuxpty = this.isAffectPricesForAuxpty(material);
                if (isUseAuxpty && isAffectPricesForAuxpty && auxpty == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("产品编码[%s]启用了辅助属性，影响价格的辅助属性必录。", "CadBomSubmitValidate_6", "bd-mpdm-opplugin"),
                            DynamicObjDataUtil.getDynamicObjectStringData(material, NUMBER)));
                    continue;
                }
                // When the co-product flag is set, an empty or missing co-product collection is a
                // header error; when the flag is clear, any co-product rows are left unchecked.
                boolean iscoproduct = DynamicObjDataUtil.getDynamicObjectBooleanData(bom, "iscoproduct");
                Object copentryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "copentry");
                DynamicObjectCollection copentrys = null;
                if (copentryObj instanceof DynamicObjectCollection) {
                    copentrys = (DynamicObjectCollection) copentryObj;
                }
                if ((copentrys == null || copentrys.isEmpty()) && iscoproduct) {
                    this.addErrorMessage(obj,
                            String.format(ResManager.loadKDString("已勾选联副产品,联副产品分录不能为空。", "CadBomSubmitValidate_7", "bd-mpdm-opplugin")));
                    continue;
                }
                if (copentrys != null) {
                    // The flag test sits in the loop condition, so no row is visited when it is
                    // false. Each continue inside moves to the next row, so every failing row adds
                    // its own message and the component checks still run afterwards.
                    for (int i = 0; iscoproduct && i < copentrys.size(); i++) {
                        DynamicObject copentry = copentrys.get(i);
                        Date copentryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(copentry, "copentryvaliddate");
                        Date copentryinvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(copentry, "copentryinvaliddate");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                        // Both dates must be present for this check; equal dates pass because
                        // after is strict, so only a valid date later than the invalid date fails.
                        if (copentryvaliddate != null && copentryinvaliddate != null
                                && copentryvaliddate.after(copentryinvaliddate)) {
                            this.addErrorMessage(obj, String.format(
                                    ResManager.loadKDString("联副产品分录第%1$s行,失效日期[%2$s]<生效日期[%3$s]。", "CadBomSubmitValidate_8", "bd-mpdm-opplugin"),
                                    (i + 1), sdf.format(copentryinvaliddate), sdf.format(copentryvaliddate)));
                            continue;
                        }
                        String copentrytype = DynamicObjDataUtil.getDynamicObjectStringData(copentry, "copentrytype");
                        if (copentrytype == null) {
                            this.addErrorMessage(obj, String.format(
                                    ResManager.loadKDString("联副产品分录第%s行,请填写“产品类型”。", "CadBomSubmitValidate_9", "bd-mpdm-opplugin"), (i + 1)));
                            continue;
                        }
                        DynamicObject copentrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry,
                                "copentrymaterial");
                        if (copentrymaterial == null) {
                            this.addErrorMessage(obj, String.format(
                                    ResManager.loadKDString("联副产品分录第%s行,请填写“物料编码”。", "CadBomSubmitValidate_10", "bd-mpdm-opplugin"), (i + 1)));
                            continue;
                        }
                        // This compares the own keys of the row material and the product, not
                        // their master keys, so two materials sharing one master are not caught
                        // here.
                        if (copentrymaterial.getPkValue().equals(material.getPkValue())) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "联副产品分录第%1$s行,物料编码[%2$s]与[产品编码]重复。", "CadBomSubmitValidate_11", "bd-mpdm-opplugin"), (i + 1),
                                    DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER)));
                            continue;
                        }
                        // From here the resolved object (the master when present) supplies the
                        // base unit and the aux settings for this row.
                        Object copentrymaterialMaster = DynamicObjDataUtil.getDynamicObjectData(copentrymaterial, MASTERID);
                        DynamicObject copentrymaterialObj = copentrymaterial;
                        if (copentrymaterialMaster instanceof DynamicObject) {
                            copentrymaterialObj = (DynamicObject) copentrymaterialMaster;
                        }
                        DynamicObject copunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry,
                                "copentryunit");
                        DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentrymaterialObj,
                                "baseunit");
                        // An empty unit is filled from the base unit and written onto the row
                        // itself, so it passes the next comparison. Any other unit that differs
                        // from the base unit is rejected, which limits co-product rows to the base
                        // unit.
                        if (copunit == null) {
                            copunit = baseunit;
                            copentry.set("copentryunit", copunit);
                        }
                        if (!copunit.getPkValue().equals(baseunit.getPkValue())) {
                            this.addErrorMessage(obj, String.format(
                                    ResManager.loadKDString("联副产品分录第%1$s行,物料编码[%2$s]不存在计量单位[%3$s]。", "CadBomSubmitValidate_12", "bd-mpdm-opplugin"), (i + 1),
                                    DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER),
                                    DynamicObjDataUtil.getDynamicObjectStringData(copunit, NAME)));
                            continue;
                        }

                        Boolean isuseauxpty = DynamicObjDataUtil.getDynamicObjectBooleanData(copentrymaterialObj,
                                "isuseauxpty");
                        Boolean isAffectPricesForEntryAuxpty = this.isAffectPricesForAuxpty(copentrymaterialObj);
                        DynamicObject copentryversion = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry,
                                "copentryversion");
                        if (copentryversion != null) {
                            DynamicObject entryversionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentryversion,
                                    MATERIAL);
                            if (entryversionMaterial != null) {
                                // The variable held the raw masterid value until now and is turned
                                // into a key here, using the same rule as the header version
                                // check.
                                if (copentrymaterialMaster instanceof DynamicObject) {
                                    copentrymaterialMaster = ((DynamicObject) copentrymaterialMaster).getPkValue();
                                } else {
                                    copentrymaterialMaster = copentrymaterial.getPkValue();
                                }
                                if (copentrymaterialMaster == null
                                        || !copentrymaterialMaster.equals(entryversionMaterial.getPkValue())) {
                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                            "联副产品分录第%1$s行,物料编码[%2$s]不存在版本号[%3$s]。", "CadBomSubmitValidate_13", "bd-mpdm-opplugin"),
                                            (i + 1), DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER),
                                            DynamicObjDataUtil.getDynamicObjectStringData(copentryversion, NAME)));
                                    continue;
                                }
                            }
                        }
                        DynamicObject copentryauxproperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry,
                                "copentryauxproperty");
                        // The row aux property is required only when the resolved material uses
                        // aux properties and has a price-affecting aux row.
                        if (isAffectPricesForEntryAuxpty && isuseauxpty && copentryauxproperty == null) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "联副产品分录第%1$s行,物料编码[%2$s]启用了辅助属性，请填写“辅助属性”。", "CadBomSubmitValidate_14", "bd-mpdm-opplugin"), (i + 1),
                                    DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER)));
                            continue;
                        }
                    }
                }
                // Component rows are required on every record that passed the header checks,
                // whatever the co-product flag and even when co-product rows reported errors.
                Object entryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "entry");
                DynamicObjectCollection entrys = null;
                if (entryObj instanceof DynamicObjectCollection) {
                    entrys = (DynamicObjectCollection) entryObj;
                }
                if (entrys == null || entrys.isEmpty()) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录不能为空。", "CadBomSubmitValidate_15", "bd-mpdm-opplugin")));
                    continue;
                }
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    Date entryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryvaliddate");
                    Date entryinvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryinvaliddate");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                    // The same date rule as for co-product rows applies: both dates set and the
                    // valid date strictly after the invalid date.
                    if (entryvaliddate != null && entryinvaliddate != null && entryvaliddate.after(entryinvaliddate)) {
                        this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("组件分录第%1$s行,失效日期[%2$s]<生效日期[%3$s]。", "CadBomSubmitValidate_16", "bd-mpdm-opplugin"),
                                (i + 1), sdf.format(entryinvaliddate), sdf.format(entryvaliddate)));
                        continue;
                    }
                    DynamicObject entrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
                    if (entrymaterial == null) {
                        this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString("组件分录第%s行,请填写“组件编码”。", "CadBomSubmitValidate_17", "bd-mpdm-opplugin"), (i + 1)));
                        continue;
                    }
                    Object entrymaterialMaster = DynamicObjDataUtil.getDynamicObjectData(entrymaterial, MASTERID);
                    DynamicObject entrymaterialObj = entrymaterial;
                    if (entrymaterialMaster instanceof DynamicObject) {
                        entrymaterialObj = (DynamicObject) entrymaterialMaster;
                    }
                    Boolean isuseauxpty = DynamicObjDataUtil.getDynamicObjectBooleanData(entrymaterialObj, "isuseauxpty");
                    // As with co-products, the own keys are compared, so the component may not be
                    // the header product itself.
                    if (entrymaterial.getPkValue().equals(material.getPkValue())) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                "组件分录第%1$s行,组件编码[%2$s]与[产品编码]重复。", "CadBomSubmitValidate_18", "bd-mpdm-opplugin"), (i + 1),
                                DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER)));
                        continue;
                    }

                    // An empty unit is defaulted to the resolved material's base unit and written
                    // onto the row; unlike co-product rows, a unit that differs from the base unit
                    // is not rejected.
                    DynamicObject entryunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryunit");
                    DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entrymaterialObj, "baseunit");
                    if (entryunit == null) {
                        entryunit = baseunit;
                        entry.set("entryunit", entryunit);
                    }

                    // The version check only runs when a version is chosen and it names a
                    // material; the key compared comes from the masterid object when present,
                    // otherwise from the row material.
                    DynamicObject entryversion = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryversion");
                    if (entryversion != null) {
                        DynamicObject entryversionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryversion,
                                MATERIAL);
                        if (entryversionMaterial != null) {
                            if (entrymaterialMaster instanceof DynamicObject) {
                                entrymaterialMaster = ((DynamicObject) entrymaterialMaster).getPkValue();
                            } else {
                                entrymaterialMaster = entrymaterial.getPkValue();
                            }
                            if (entrymaterialMaster == null
                                    || !entrymaterialMaster.equals(entryversionMaterial.getPkValue())) {
                                this.addErrorMessage(obj, String.format(
                                        ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]不存在版本号[%3$s]。", "CadBomSubmitValidate_19", "bd-mpdm-opplugin"), (i + 1),
                                        DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER),
                                        DynamicObjDataUtil.getDynamicObjectStringData(entryversion, NAME)));
                                continue;
                            }
                        }
                    }

                    entry.getDynamicObjectCollection("qtyentry");
                    // The setup rows are read once here and used both by the step-type check and
                    // by the quantity-sum check further down.
                    DynamicObjectCollection setupentry = entry.getDynamicObjectCollection("setupentry");

                    String entryqtytype = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entryqtytype");
                    BigDecimal entryqtydenominator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryqtydenominator");
                    BigDecimal entryqtynumerator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryqtynumerator");
                    BigDecimal entryscraprate = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryscraprate");
                    // A missing numerator or denominator is defaulted to 1 and written onto the
                    // row, so a row with neither gets a quantity of 1.
                    if (entryqtydenominator == null) {
                        entryqtydenominator = BigDecimal.ONE;
                        entry.set("entryqtydenominator", entryqtydenominator);
                    }
                    if (entryqtynumerator == null) {
                        entryqtynumerator = BigDecimal.ONE;
                        entry.set("entryqtynumerator", entryqtynumerator);
                    }
                    // The computed quantity is stored on the row and used later as the upper limit
                    // for the sum of installation-position quantities. It is rounded up to 10
                    // decimals, so 1 / 3 gives 0.3333333334. A zero denominator is a row error.
                    if (entryqtydenominator.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%s行,用量:分母不能为0。",
                                "CadBomSubmitValidate_25", "bd-mpdm-opplugin"), (i + 1)));
                        continue;
                    }
                    // The quotient is stored before the type checks, so a row that fails a later
                    // check still carries it, while a row stopped by the zero-denominator check
                    // does not. For example, numerator 5 and denominator 2 give 2.5000000000, and
                    // 2 over 3 gives 0.6666666667.
                    BigDecimal entryqty = entryqtynumerator.divide(entryqtydenominator, 10, RoundingMode.UP);
                    entry.set("entryqty", entryqty);

                    // Type B and type C are compared case-insensitively; a blank type or any other
                    // value skips both checks.
                    if (StringUtils.isNotBlank(entryqtytype)) {
                        if ("B".equalsIgnoreCase(entryqtytype)) {
                            // compareTo ignores scale, so a denominator of 1, 1.0 or 1.00 all
                            // pass. A defaulted denominator of 1 passes too. The scrap rate only
                            // fails when it is set and strictly greater than zero.
                            if (entryqtydenominator.compareTo(BigDecimal.ONE) != 0 || entryscraprate != null && entryscraprate.compareTo(BigDecimal.ZERO) > 0) {
                                this.addErrorMessage(obj, String.format(
                                        ResManager.loadKDString("组件分录第%s行,用量类型为固定时,用量:分母固定为1,变动损耗率固定为0。",
                                                "CadBomSubmitValidate_20", "bd-mpdm-opplugin"), (i + 1)));
                                continue;
                            }
                        } else if ("C".equalsIgnoreCase(entryqtytype)) {
                            // A type C row may not have setup rows, so the quantity-sum check
                            // below never has rows to add for such a row.
                            if (setupentry != null && setupentry.size() > 0) {
                                this.addErrorMessage(obj, String.format(
                                        ResManager.loadKDString("组件分录第%s行,用量类型为阶梯时,安装位置分录不能录入。", "CadBomSubmitValidate_22", "bd-mpdm-opplugin")
                                        , (i + 1)));
                                continue;
                            }
                        }
                    }

                    // The flags come from the resolved material, so the row aux property is
                    // required only when that object uses aux properties and has a price-affecting
                    // aux row.
                    Boolean isAffectPricesForEntryAuxpty = this.isAffectPricesForAuxpty(entrymaterialObj);
                    DynamicObject entryauxproperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
                    if (isAffectPricesForEntryAuxpty && isuseauxpty && entryauxproperty == null) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                "组件分录第%1$s行,组件编码[%2$s]启用了辅助属性，请填写“辅助属性”。", "CadBomSubmitValidate_23", "bd-mpdm-opplugin"), (i + 1),
                                DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER)));
                        continue;
                    }

                    // A row with no setup rows has passed every check by this point and ends here.
                    if (setupentry == null || setupentry.isEmpty()) {
                        continue;
                    }

                    // Each setup row's quantity is added as read. A row with no quantity value adds
                    // nothing.
                    BigDecimal entrySumQty = BigDecimal.ZERO;
                    // For example, with a stored quantity of 2.5000000000, setup quantities 1 and
                    // 1.5 sum to exactly 2.5 and pass, while 1 and 2 sum to 3 and fail.
                    for (DynamicObject setup : setupentry) {
                        BigDecimal qty = DynamicObjDataUtil.getDynamicObjectBigDecimalData(setup, "setupentryqty");
                        if (qty != null) {
                            entrySumQty = entrySumQty.add(qty);
                        }
                    }
                    // The limit is the rounded-up quantity computed above, so the sum may reach
                    // that rounded value without an error. For example, with numerator 1 and
                    // denominator 3 the limit is 0.3333333334.
                    if (entrySumQty.compareTo(entryqty) > 0) {
                        this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("组件分录第%s行,安装位置数量之和大于总数量。", "CadBomSubmitValidate_24", "bd-mpdm-opplugin")
                                , (i + 1)));
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Reports whether any row of the material's aux collection has isaffectprice set, returning on
     * the first such row; an empty collection gives false. Callers combine it with the material's
     * aux-property switch, so both must hold before an aux property becomes mandatory.
     */
    private Boolean isAffectPricesForAuxpty(DynamicObject material) {
        DynamicObjectCollection auxptyEntry = material.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject auxptyRow : auxptyEntry) {
            if (auxptyRow.getBoolean("isaffectprice")) {
                return true;
            }
        }
        return false;
    }
}
