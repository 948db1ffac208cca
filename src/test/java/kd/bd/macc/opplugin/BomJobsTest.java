/*
 * Exercises the BOM save, submit, audit and delete plug-ins on cad_bom rows built with
 * Scenarios.bom over stores seeded from Scenarios.ORGS. The save tests cover the filled control
 * strategy, keycols kept as cad_calckey rows and found again by a later run, required fields,
 * configured-code rules, duplicate scope and the production-org relation. The submit tests pin
 * header, co-product and component row checks together with their message order and 1-based row
 * numbers; the audit and delete tests cover synctime and references from BOM settings.
 */
package kd.bd.macc.opplugin;

import static kd.bd.macc.opplugin.Scenarios.BIKE;
import static kd.bd.macc.opplugin.Scenarios.ORG100;
import static kd.bd.macc.opplugin.Scenarios.ORGS;
import static kd.bd.macc.opplugin.Scenarios.bom;
import static kd.bd.macc.opplugin.Scenarios.errors;
import static kd.bd.macc.opplugin.Scenarios.row;
import static kd.bd.macc.opplugin.Scenarios.rows;
import static kd.bd.macc.opplugin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.ScenarioHost.Result;

class BomJobsTest {

    /**
     * Component row of material 601 with configproperties '1'; it is used twice in one BOM to show
     * that equal materials share one entrykeycol.
     */
    private static final String FRAME = "{entrymaterial:{id:601,number:'FRAME',masterid:{id:601},configproperties:'1'}}";

    /** A stored BOM of BIKE, created by org 110. */
    private static final String OLD_BOM = "cad_bom:[{id:10,number:'OLD',createorg:{id:110,name:'P110'},type:{id:7},"
            + "material:" + BIKE + "}]";

    @Test
    void saveFillsStrategyAndKeycolsThatALaterRunFindsAgain() throws Exception {
        // B1 has configured code 77, three components whose first and third are both FRAME, and
        // one co-product row of material 601.
        Result first = run(ORGS, "cad_bom", "save", "CadBomOpPlugin", "data:[" + bom("B1", ",configuredcode:{id:77},entry:[" + FRAME
                + ",{entrymaterial:{id:602,masterid:{id:602}}}," + FRAME + "],copentry:[{copentrymaterial:{id:601,masterid:{id:601}}}]") + "]");
        assertTrue(first.errors.isEmpty(), first.errors.toString());
        JSONObject saved = (JSONObject) rows(first, "cad_bom").get(0);
        // The save is expected to leave ctrlstrategy as '5' on this BOM.
        assertEquals("5", saved.getString("ctrlstrategy"));
        JSONArray entry = saved.getJSONArray("entry");
        assertNotNull(saved.getString("keycol"));
        // Rows 0 and 2 share material 601 and so one key, while row 1 with 602 gets another; the
        // co-product row of 601 matches component row 0, so the key follows the values, not the
        // entry that holds them.
        assertEquals(entry.getJSONObject(0).getString("entrykeycol"), entry.getJSONObject(2).getString("entrykeycol"));
        assertNotEquals(entry.getJSONObject(0).getString("entrykeycol"), entry.getJSONObject(1).getString("entrykeycol"));
        assertNotEquals(saved.getString("keycol"), entry.getJSONObject(0).getString("entrykeycol"));
        assertEquals(entry.getJSONObject(0).getString("entrykeycol"), saved.getJSONArray("copentry").getJSONObject(0).getString("copentrykeycol"));
        // The header keycol is the id of a cad_calckey row whose text is the TreeMap form of its
        // values: keys sorted alphabetically, giving {auxproperty=0, configuredcode=77,
        // material=501}.
        assertEquals("{auxproperty=0, configuredcode=77, material=501}", row(first, "cad_calckey", saved.getLongValue("keycol")).getString("calckey"));

        // The whole store after the first run, minus its outer braces, seeds the second run, so
        // the kept cad_calckey rows are visible to it.
        String store = first.store.toJSONString();
        Result second = run(store.substring(1, store.length() - 1), "cad_bom", "save", "CadBomOpPlugin",
                "data:[" + bom("B2", ",type:{id:8},configuredcode:{id:77}") + "]");
        // B2 has a different type but the same material and configured code, which are all the key
        // holds, so getCalcKey finds the kept row and B2, the second stored BOM, gets B1's keycol.
        assertEquals(saved.getString("keycol"), ((JSONObject) rows(second, "cad_bom").get(1)).getString("keycol"));
    }

    @Test
    void saveRefusesDuplicatesMissingFieldsAndConfigCodes() throws Exception {
        // OLD_BOM is the stored BOM that DUP clashes with; each other BOM leaves out or breaks one
        // field.
        Result result = run(ORGS + "," + OLD_BOM, "cad_bom", "save", "CadBomOpPlugin", "data:["
                + bom("DUP", "") + "," + bom("NOORG", ",createorg:null") + "," + bom("NOPRODUCT", ",material:null")
                + "," + bom("NOTYPE", ",type:null") + "," + bom("NOVERSION", ",type:{id:8,isversion:true}")
                + "," + bom("CONFIG", ",type:{id:8},entry:[{entrymaterial:{id:602,number:'C2',configproperties:'2'}},"
                + "{entrymaterial:{id:601,number:'C1'},entryconfiguredcode:{id:1}}]") + "]");
        // The duplicate message names the existing BOM as number followed by its creating org's
        // name in brackets.
        assertTrue(errors(result, "DUP").get(0).contains("[OLD(P110)]"));
        // A missing create org gives two messages in this order: the required-field one, then the
        // org rule.
        assertEquals(Arrays.asList("请填写“创建组织”。", "请按要求填写创建组织"), errors(result, "NOORG"));
        assertEquals(Arrays.asList("请填写“产品编码”。"), errors(result, "NOPRODUCT"));
        assertEquals(Arrays.asList("请填写“BOM类型”。"), errors(result, "NOTYPE"));
        // Type 8 with isversion true requires a version, which NOVERSION lacks.
        assertEquals(Arrays.asList("请填写“版本号”。"), errors(result, "NOVERSION"));
        // Row numbers are 1-based: C2 with configproperties '2' lacks a configured code, and C1,
        // which has no configproperties, must not carry one.
        assertEquals(Arrays.asList("组件分录第1行,组件编码[C2]对应物料为配置件，请填写“配置号”。",
                "组件分录第2行,组件编码[C1]对应物料为非配置件，请勿填写“配置号”。"), errors(result, "CONFIG"));
        // Only the pre-seeded OLD remains, since every BOM of this batch is refused.
        assertEquals(1, rows(result, "cad_bom").size());
    }

    @Test
    void duplicateScopeFollowsTheControlStrategy() throws Exception {
        // Every BOM repeats OLD's product; createorg and ctrlstrategy vary, and OTHERVERSION
        // differs only in version 3.
        Result result = run(ORGS + "," + OLD_BOM, "cad_bom", "save", "CadBomOpPlugin", "data:["
                + bom("ALL", ",createorg:{id:200},ctrlstrategy:'5'") + "," + bom("OWNTREE", ",createorg:{id:200},ctrlstrategy:'6'")
                + "," + bom("SUBTREE", ",ctrlstrategy:'6'") + "," + bom("UP", ",createorg:{id:110},ctrlstrategy:'1'")
                + "," + bom("NOTUP", ",ctrlstrategy:'1'") + "," + bom("OTHERVERSION", ",version:{id:3}") + "]");
        // ALL, SUBTREE and UP each clash with OLD exactly once, while OWNTREE, NOTUP and
        // OTHERVERSION pass, so the same product clashes or not by createorg, ctrlstrategy and
        // version.
        for (String refused : new String[] {"ALL", "SUBTREE", "UP"}) {
            assertEquals(1, errors(result, refused).size(), refused);
        }
        for (String passed : new String[] {"OWNTREE", "NOTUP", "OTHERVERSION"}) {
            assertTrue(errors(result, passed).isEmpty(), passed);
        }
    }

    @Test
    void productionOrgMustBeTheCreatorWithDuty04OrDelegatedToIt() throws Exception {
        // The relation row links org 300 to org 400 with fromduty '10' and toduty '04'.
        Result result = run(ORGS + ",bos_org_biz_relation:[{id:9,fromduty:'10',toduty:'04',fromorg:300,toorg:400}]",
                "cad_bom", "save", "CadBomOpPlugin", "data:[" + bom("SELF", ",manuorg:{id:100}")
                + "," + bom("DELEGATED", ",createorg:{id:300},manuorg:{id:400}")
                + "," + bom("NOTPRODUCING", ",createorg:{id:300},manuorg:{id:300}") + "]");
        // SELF names org 100 as its manuorg, DELEGATED relies on the relation from 300 to 400, and
        // NOTPRODUCING names 300 as both creator and manuorg.
        assertTrue(errors(result, "SELF").isEmpty());
        assertTrue(errors(result, "DELEGATED").isEmpty());
        assertEquals(Arrays.asList("创建组织与生产组织之间的生产职能和委托关系不正确,请检查。"), errors(result, "NOTPRODUCING"));
    }

    @Test
    void anEmptyComponentRowDoesNotEndTheCheckOfLaterBoms() throws Exception {
        // EMPTYROW's only component has a quantity but no material; DUP follows it in the same
        // batch.
        Result result = run(ORGS + "," + OLD_BOM, "cad_bom", "save", "CadBomOpPlugin", "data:["
                + bom("EMPTYROW", ",createorg:{id:110,name:'P110'},type:{id:8},entry:[{entryqtynumerator:1}]")
                + "," + bom("DUP", "") + "]");
        assertEquals(Arrays.asList("组件分录第1行,组件编码为空，请填写组件编码。"), errors(result, "EMPTYROW"));
        // DUP still gets its duplicate refusal, so the empty row does not stop the check of the
        // following BOM.
        assertEquals(1, errors(result, "DUP").size());
    }

    @Test
    void submitDefaultsComponentUnitAndQuantityAndSetsStatusB() throws Exception {
        // The component gives a material with base unit 9 and numerator 3.00, but no unit,
        // denominator or quantity.
        Result result = run(ORGS, "cad_bom", "submit", "CadBomSubmitOp", "data:[" + bom("B1",
                ",entry:[{entrymaterial:{id:601,number:'FRAME',baseunit:{id:9}},entryqtynumerator:3.00}]") + "]");
        assertTrue(result.errors.isEmpty(), result.errors.toString());
        JSONObject saved = (JSONObject) rows(result, "cad_bom").get(0);
        assertEquals("B", saved.getString("status"));
        JSONObject entry = saved.getJSONArray("entry").getJSONObject(0);
        // The unit defaults to the material's base unit 9 and the denominator to 1; entryqty is
        // then 3 over 1, kept with ten decimal places.
        assertEquals(9L, entry.getJSONObject("entryunit").getLongValue("id"));
        assertEquals(1, entry.getIntValue("entryqtydenominator"));
        assertEquals("3.0000000000", entry.getBigDecimal("entryqty").toPlainString());
    }

    @Test
    void submitChecksTheHeader() throws Exception {
        // Marks a material as using aux properties with one price-affecting aux row.
        String priced = "auxptyentry:[{isaffectprice:true}],isuseauxpty:true";
        // The first BOM has an empty number, so its message is matched in result.errors with
        // nothing before the colon.
        Result result = run(ORGS, "cad_bom", "submit", "CadBomSubmitOp", "data:[" + bom("", "")
                + "," + bom("WRONGVERSION", ",version:{id:3,name:'V3',material:{id:777}}")
                + "," + bom("NOAUX", ",material:{id:502,number:'P2'," + priced + "}")
                + "," + bom("NOCOP", ",iscoproduct:true,entry:[" + FRAME + "]") + "," + bom("NOENTRY", "") + "]");
        assertTrue(result.errors.contains(": 请填写“BOM编码”。"));
        // Version 3 belongs to material 777, not to BIKE.
        assertEquals(Arrays.asList("产品编码[BIKE]不存在版本号[V3]。"), errors(result, "WRONGVERSION"));
        assertEquals(Arrays.asList("产品编码[P2]启用了辅助属性，影响价格的辅助属性必录。"), errors(result, "NOAUX"));
        // NOCOP sets iscoproduct but has no copentry rows.
        assertEquals(Arrays.asList("已勾选联副产品,联副产品分录不能为空。"), errors(result, "NOCOP"));
        assertEquals(Arrays.asList("组件分录不能为空。"), errors(result, "NOENTRY"));
    }

    @Test
    void submitChecksCoProductRows() throws Exception {
        // Co-product material 701 with base unit 9 named pcs; the text leaves its brace open so
        // each row can add fields and close it itself.
        String mat = "copentrymaterial:{id:701,number:'CP',baseunit:{id:9,name:'pcs'}";
        // Six co-product rows, each breaking one rule: inverted dates, no type, the product
        // repeated, unit kg that is not the base unit, aux property missing, and a version of
        // another material.
        Result result = run(ORGS, "cad_bom", "submit", "CadBomSubmitOp", "data:[" + bom("B1", ",iscoproduct:true,copentry:["
                + "{copentrytype:'A',copentryvaliddate:'2024-02-01',copentryinvaliddate:'2024-01-01'},{" + mat + "}},"
                + "{copentrytype:'A',copentrymaterial:" + BIKE + "},{copentrytype:'A'," + mat + "},copentryunit:{id:8,name:'kg'}},"
                + "{copentrytype:'A'," + mat + ",isuseauxpty:true,auxptyentry:[{isaffectprice:true}]}},"
                + "{copentrytype:'A'," + mat + "},copentryversion:{id:3,name:'V3',material:{id:777}}},"
                + "{copentrytype:'A'," + mat + "}}],entry:[" + FRAME + "]") + "]");
        // Dates print as yyyy-MM-dd HH-mm-ss with dashes in the time part, and messages follow row
        // order with 1-based row numbers.
        assertEquals(Arrays.asList("联副产品分录第1行,失效日期[2024-01-01 00-00-00]<生效日期[2024-02-01 00-00-00]。",
                "联副产品分录第2行,请填写“产品类型”。", "联副产品分录第3行,物料编码[BIKE]与[产品编码]重复。",
                "联副产品分录第4行,物料编码[CP]不存在计量单位[kg]。", "联副产品分录第5行,物料编码[CP]启用了辅助属性，请填写“辅助属性”。",
                "联副产品分录第6行,物料编码[CP]不存在版本号[V3]。"), errors(result, "B1"));
    }

    @Test
    void submitChecksComponentRowsAndQuantityTypes() throws Exception {
        // Component material with base unit 9, brace left open in the same way as the co-product
        // text.
        String mat = "entrymaterial:{id:601,number:'C1',baseunit:{id:9}}";
        // Fourteen component rows; rows 10, 13 and 14 are meant to pass, row 10 having fixed type
        // B with denominator 1, scrap 0 and one setup quantity 2 equal to its numerator.
        Result result = run(ORGS, "cad_bom", "submit", "CadBomSubmitOp", "data:[" + bom("B1", ",entry:["
                + "{" + mat + ",entryvaliddate:'2024-02-01',entryinvaliddate:'2024-01-01'},{entryqtynumerator:1},"
                + "{entrymaterial:" + BIKE + "},{" + mat + ",entryversion:{id:3,name:'V3',material:{id:777}}},"
                + "{" + mat + ",entryqtytype:'B',entryqtydenominator:2,entryscraprate:0},"
                + "{" + mat + ",entryqtytype:'B',entryqtydenominator:1.00,entryscraprate:0.5},"
                + "{" + mat + ",entryqtytype:'C',setupentry:[{setupentryqty:1}]},"
                + "{entrymaterial:{id:602,number:'C2',isuseauxpty:true,auxptyentry:[{isaffectprice:true}]}},"
                + "{" + mat + ",entryqtynumerator:2,setupentry:[{setupentryqty:1},{setupentryqty:1.5}]},"
                + "{" + mat + ",entryqtynumerator:2,entryqtytype:'B',entryqtydenominator:1,entryscraprate:0,setupentry:[{setupentryqty:2}]},"
                + "{" + mat + ",entryqtynumerator:1,entryqtydenominator:3,setupentry:[{setupentryqty:0.5}]},{" + mat + ",entryqtydenominator:0},"
                + "{" + mat + ",entryqtytype:'B',entryqtydenominator:1},{" + mat + ",entryqtynumerator:2,setupentry:[{setupentryqty:1},{}]}]")
                + "]");
        // The first message is not compared. Row 9 sums setups 1 + 1.5 = 2.5 above a total of 2,
        // and row 11 has 0.5 above 1/3 ≈ 0.333; row 10's 2 equals its total and row 14's 1 plus an
        // empty setup stays within 2, so neither is reported.
        assertEquals(Arrays.asList("组件分录第1行,失效日期[2024-01-01 00-00-00]<生效日期[2024-02-01 00-00-00]。",
                "组件分录第2行,请填写“组件编码”。", "组件分录第3行,组件编码[BIKE]与[产品编码]重复。",
                "组件分录第4行,组件编码[C1]不存在版本号[V3]。", "组件分录第5行,用量类型为固定时,用量:分母固定为1,变动损耗率固定为0。",
                "组件分录第6行,用量类型为固定时,用量:分母固定为1,变动损耗率固定为0。", "组件分录第7行,用量类型为阶梯时,安装位置分录不能录入。",
                "组件分录第8行,组件编码[C2]启用了辅助属性，请填写“辅助属性”。", "组件分录第9行,安装位置数量之和大于总数量。",
                "组件分录第11行,安装位置数量之和大于总数量。", "组件分录第12行,用量:分母不能为0。"),
                errors(result, "B1").subList(1, 12));
        // Twelve in all: the eleven row messages plus the first one, whose text this test does not
        // check.
        assertEquals(12, errors(result, "B1").size());
    }

    @Test
    void releaseTakesTheAuditDateOrNowForBoth() throws Exception {
        // A already has an audit date and B has none.
        Result result = run("cad_bom:[{id:10,number:'A',auditdate:'2024-01-02'},{id:11,number:'B'}]", "cad_bom", "audit",
                "CadBomAuditOpPlugin", "ids:[10,11]");
        // A's synctime copies its stored auditdate.
        assertEquals("2024-01-02 00:00:00", row(result, "cad_bom", 10).getString("synctime"));
        JSONObject now = row(result, "cad_bom", 11);
        assertNotNull(now.getString("synctime"));
        // B gets a fresh auditdate, the same value as its synctime, and status C.
        assertEquals(now.getString("auditdate"), now.getString("synctime"));
        assertEquals("C", now.getString("status"));
    }

    @Test
    void deleteIsRefusedWhileABomSettingUsesTheBom() throws Exception {
        // BOM 10 is referred to by a cad_bomsetting row and BOM 11 by nothing.
        Result result = run("cad_bom:[{id:10,number:'USED'},{id:11,number:'FREE'}],cad_bomsetting:[{id:1,bom:{id:10}}]",
                "cad_bom", "delete", "CadBomDelOpPlugin", "ids:[10,11]");
        assertEquals(Collections.singletonList("删除失败，BOM设置中已使用此BOM，建议反审核此BOM后修改。"), errors(result, "USED"));
        assertNotNull(row(result, "cad_bom", 10));
        // Only the unreferenced BOM is deleted.
        assertNull(row(result, "cad_bom", 11));
    }
}
