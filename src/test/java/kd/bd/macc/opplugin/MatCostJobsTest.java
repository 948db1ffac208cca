/*
 * Tests the material cost info plug-ins for audit, unaudit, enable, disable and save on records
 * built by matCost, by default of cost type 5 and material 501. They check the
 * cad_calceffectiveresult rows written on audit and dropped on unaudit, refusal while cost records
 * refer to a record, duplicate and required aux property checks whose messages show aux values via
 * CommonOp.getAuptyInfo, and the audit, modifier and disable stamps. One test drives the
 * validators directly to show that validation alone neither writes nor deletes effective results.
 */
package kd.bd.macc.opplugin;

import static kd.bd.macc.opplugin.Scenarios.errors;
import static kd.bd.macc.opplugin.Scenarios.row;
import static kd.bd.macc.opplugin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.host.ScenarioHost.Result;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

class MatCostJobsTest {

    /**
     * Cost type 5 with type '0'; the audit test also uses cost type 6 with type '1', which gets no
     * effective result.
     */
    private static final String COSTTYPE = "costtype:{id:5,number:'CT',type:'0'}";

    /** Material 501 whose aux property 31 (f01) affects price and 32 (f02) does not. */
    private static final String MATERIAL = "material:{id:501,number:'M1',name:'Bolt',masterid:{id:501},"
            + "auxptyentry:[{auxpty:{id:31},isaffectprice:true},{auxpty:{id:32}}]}";

    /**
     * Aux properties 31 and 32 with flexfields f01 and f02; getAuptyInfo turns a value
     * {"f01":"Red","f02":"L"} into Color:Red;Size:L followed by the closing bracket.
     */
    private static final String AUX = "bd_auxproperty:[{id:31,name:'Color',flexfield:'f01'},{id:32,name:'Size',flexfield:'f02'}]";

    /** A material cost record of cost type 5 and material 501, with more properties appended. */
    private static String matCost(long id, String number, String more) {
        // Tests override costtype or material by repeating the key in more, which comes after
        // these defaults.
        return "{id:" + id + ",number:'" + number + "'," + COSTTYPE + "," + MATERIAL + more + "}";
    }

    @Test
    void auditWritesTheEffectiveResultAndStampsTheAudit() throws Exception {
        // Record 1 has one cost row with standard cost 12.50; record 2 is switched to cost type 6
        // of type '1'.
        Result result = run("cad_matcostinfo:[" + matCost(1, "STD", ",status:'B',enable:'1',entryentity:[{element:{id:1},"
                + "subelement:{id:11},standardcost:12.50}]") + "," + matCost(2, "SIM", ",costtype:{id:6,type:'1'},status:'B',enable:'1'")
                + "]", "cad_matcostinfo", "audit", "MatCostAuditOpPlugin", "ids:[1,2]");
        // The effective result is looked up by the record's own id.
        JSONObject calc = row(result, "cad_calceffectiveresult", 1);
        assertEquals(501L, calc.getLongValue("material"));
        // Its expdate is the default expiry, 2999-12-31 at midnight.
        assertEquals("2999-12-31 00:00:00", calc.getString("expdate"));
        JSONObject entry = calc.getJSONArray("entryentity").getJSONObject(0);
        // The cost row yields qty 1, price and stdprice both 12.50 at the input's scale, and
        // datatype '2'.
        assertEquals(Arrays.asList(1, "12.50", "12.50", "2"), Arrays.asList(entry.getIntValue("qty"),
                entry.getBigDecimal("price").toPlainString(), entry.getBigDecimal("stdprice").toPlainString(), entry.getString("datatype")));
        // Record 2 gets no effective result, yet it is still audited below.
        assertNull(row(result, "cad_calceffectiveresult", 2));
        JSONObject audited = row(result, "cad_matcostinfo", 2);
        assertEquals(1001L, audited.getLongValue("auditor"));
        assertNotNull(audited.getString("audittime"));
        // effectdate is midnight of today, the default effective date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00", audited.getString("effectdate"));
    }

    @Test
    void unauditIsRefusedWhileACostRecordUsesTheRecordElseDropsItsResult() throws Exception {
        // All three records are audited and in force for 2024.
        String dates = ",status:'C',enable:'1',effectdate:'2024-01-01',expdate:'2024-12-31'";
        // Cost record 7, dated within 2024, uses material 501 under cost type 5; init bill 8 uses
        // 503 but is dated 2025-06-01, after LATER's expiry.
        Result result = run("cad_matcostinfo:[" + matCost(1, "USED", dates) + "," + matCost(2, "FREE", dates + ",material:{id:502}")
                + "," + matCost(3, "LATER", dates + ",material:{id:503}") + "],cad_calceffectiveresult:[{id:1},{id:2},{id:3}],"
                + "cal_costrecord:[{id:7,costaccount:{id:1,costtype:{id:5}},bizdate:'2024-06-01',billstatus:'C',"
                + "entry:[{material:{id:501},accounttype:'D'}]}],cal_initbill:[{id:8,costaccount:{id:1,costtype:{id:5}},"
                + "bizdate:'2025-06-01',billstatus:'C',entryentity:[{material:{id:503},accounttype:'D'}]}]",
                "cad_matcostinfo", "unaudit", "MatCostUnAuditOpPlugin", "ids:[1,2,3]");
        // Only USED is refused; the later init bill does not block LATER.
        assertEquals(Collections.singletonList("USED: 反审核失败，数据已被引用。"), result.errors);
        // USED keeps its effective result, while FREE loses its and drops to status A.
        assertNotNull(row(result, "cad_calceffectiveresult", 1));
        assertNull(row(result, "cad_calceffectiveresult", 2));
        assertEquals("A", row(result, "cad_matcostinfo", 2).getString("status"));
    }

    @Test
    void validationAloneWritesAndDeletesNoEffectiveResult() throws Exception {
        // Loads the store; with no rows the host runs no validator and no transaction.
        run("cad_matcostinfo:[" + matCost(1, "SUBMITTED", ",status:'B',enable:'1'") + "," + matCost(2, "AUDITED", ",status:'C',enable:'1'")
                + "],cad_calceffectiveresult:[{id:2}]", "cad_matcostinfo", "audit", "MatCostAuditOpPlugin", "ids:[]");
        // As when another validator rejects the rows: each plug-in's validator runs, the transaction does not.
        for (AbstractOperationServicePlugIn plugin : Arrays.asList(new MatCostAuditOpPlugin(), new MatCostUnAuditOpPlugin())) {
            // Collects each plug-in's validators; only the first one is run here.
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            plugin.onAddValidators(validators);
            // Hands it records 1 and 2 as loaded from the store left by the run above.
            validators.getValidators().get(0).setDataEntities(Arrays.stream(BusinessDataServiceHelper.load(new Object[] {1L, 2L},
                    EntityMetadataCache.getDataEntityType("cad_matcostinfo"))).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            validators.getValidators().get(0).validate();
        }
        // Only the pre-seeded result 2 remains: neither validator wrote a result for record 1 nor
        // removed 2.
        assertEquals(Collections.singletonList(2L), MemoryStore.tables().get("cad_calceffectiveresult").stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void enableIsRefusedForASecondEnabledRecordAndClearsTheDisableStamps() throws Exception {
        // ON is enabled with aux value 71; DUP is disabled and shares material 501 and aux 71,
        // with value f01 Red and f02 L; OFF is a disabled record of material 502 with disable
        // stamps.
        Result result = run(AUX + ",cad_matcostinfo:[" + matCost(1, "ON", ",enable:'1',auxpty:{id:71}") + "," + matCost(2, "DUP",
                ",enable:'0',auxpty:{id:71,value:'{\"f01\":\"Red\",\"f02\":\"L\"}'}") + "," + matCost(3, "OFF",
                ",material:{id:502,number:'M2'},enable:'0',disabler:7,disabledate:'2024-01-01'") + "]",
                "cad_matcostinfo", "enable", "MatCostEnableOpPlugin", "ids:[2,3]");
        // The message shows the material as number/name and the aux properties as
        // Color:Red;Size:L, built from DUP's flex value.
        assertEquals(Collections.singletonList("启用失败。当前成本类型下，物料[M1/Bolt]+辅助属性[Color:Red;Size:L]组合下已经设置了物料成本信息，不允许重复设置。"),
                errors(result, "DUP"));
        // OFF passes, so DUP's refusal is the only error.
        assertEquals(1, result.errors.size());
        JSONObject enabled = row(result, "cad_matcostinfo", 3);
        // Enabling sets enable to '1', disabler back to 0 and disabledate to null.
        assertEquals(Arrays.asList("1", 0L, null), Arrays.asList(enabled.getString("enable"), enabled.getLong("disabler"), enabled.get("disabledate")));
    }

    @Test
    void disableStampsTheDisabler() throws Exception {
        // The user id 1001 from the host is expected as disabler.
        JSONObject disabled = row(run("cad_matcostinfo:[" + matCost(1, "ON", ",enable:'1'") + "]", "cad_matcostinfo", "disable",
                "MatCostDisableOpPlugin", "ids:[1]"), "cad_matcostinfo", 1);
        assertEquals("0", disabled.getString("enable"));
        assertEquals(1001L, disabled.getLongValue("disabler"));
        assertNotNull(disabled.getString("disabledate"));
    }

    @Test
    void saveClearsTheVersionWhenTheCostTypeKeepsNoneAndStampsTheModifier() throws Exception {
        // Only cost types are seeded; both new records name material 502 and version 3, one under
        // cost type 5, which keeps no versions, and one under 6, which does.
        Result result = run("cad_costtype:[{id:5,isusematversion:false},{id:6,isusematversion:true}]", "cad_matcostinfo", "save",
                "MatCostSaveOpPlugin", "data:[" + matCost(0, "NOVERSION", ",material:{id:502},matversion:{id:3}")
                + "," + matCost(0, "VERSION", ",costtype:{id:6},material:{id:502},matversion:{id:3}") + "]");
        assertTrue(result.errors.isEmpty(), result.errors.toString());
        JSONObject cleared = Scenarios.rows(result, "cad_matcostinfo").getJSONObject(0);
        // The cost type 5 record loses matversion and gets modifier 1001 and a modifytime.
        assertNull(cleared.get("matversion"));
        assertEquals(1001L, cleared.getLongValue("modifier"));
        assertNotNull(cleared.getString("modifytime"));
        // The cost type 6 record keeps version 3.
        assertEquals(3L, Scenarios.rows(result, "cad_matcostinfo").getJSONObject(1).getJSONObject("matversion").getLongValue("id"));
    }

    @Test
    void saveRefusesDuplicatesBadRowsAndManualEditsOfRolledUpCostTypes() throws Exception {
        // Seeds OLD, an enabled record of material 502, and ROLLED, a cost type 6 record of 503
        // with source '1'; DUP repeats 502 under cost type 5, MANUAL is new under cost type 6, and
        // NOCOSTTYPE clears costtype.
        Result result = run("cad_matcostinfo:[" + matCost(1, "OLD", ",material:{id:502,number:'M2',name:'Nut'},enable:'1'")
                + "," + matCost(2, "ROLLED", ",costtype:{id:6},material:{id:503},source:'1'") + "]", "cad_matcostinfo", "save",
                "MatCostSaveOpPlugin", "data:[" + matCost(0, "DUP", ",material:{id:502,number:'M2',name:'Nut'},source:'0'")
                + "," + matCost(0, "ROWS", ",auxpty:{id:71,value:'{\"f01\":\"Red\"}'},source:'0',entryentity:[{subelement:{id:11},standardcost:1},"
                + "{subelement:{id:11},standardcost:-1}]") + "," + matCost(0, "MANUAL", ",costtype:{id:6},material:{id:504}") + "," + matCost(0, "NOCOSTTYPE", ",costtype:null,material:{id:505}") + "]");
        assertEquals(Collections.singletonList("保存失败。当前成本类型下，物料[M2/Nut]组合下已经设置了物料成本信息，不允许重复设置。"), errors(result, "DUP"));
        // ROWS, whose second cost row repeats sub-element 11 with cost -1, gets two messages, each
        // equal to 第2.
        assertEquals(Arrays.asList("第2", "第2"), errors(result, "ROWS"));
        // MANUAL is refused because cost type 6 already holds a record with source '1'.
        assertEquals(Collections.singletonList("保存失败。物料成本信息在进行卷算更新后，不允许手工编辑,请通过成本更新操作更新。"), errors(result, "MANUAL"));
        assertEquals(Collections.singletonList("保存失败。请填写成本类型。"), errors(result, "NOCOSTTYPE"));
    }

    @Test
    void saveRequiresEveryPriceAffectingAuxProperty() throws Exception {
        // NOAUX gives no aux value, NOCOLOR only f02, and COLOR only f01, the flexfield of the
        // price-affecting aux property 31.
        Result result = run(AUX, "cad_matcostinfo", "save", "MatCostSaveOpPlugin", "data:[" + matCost(0, "NOAUX", ",source:'0'")
                + "," + matCost(0, "NOCOLOR", ",source:'0',auxpty:{id:71,value:'{\"f02\":\"L\"}'}")
                + "," + matCost(0, "COLOR", ",source:'0',auxpty:{id:72,value:'{\"f01\":\"Red\"}'}") + "]");
        assertEquals(Collections.singletonList("辅助属性未填写。"), errors(result, "NOAUX"));
        // A value for Size alone is not enough, since Color affects price; COLOR passes without
        // Size, which does not.
        assertEquals(Collections.singletonList("辅助属性未填写。"), errors(result, "NOCOLOR"));
        assertTrue(errors(result, "COLOR").isEmpty());
    }
}
