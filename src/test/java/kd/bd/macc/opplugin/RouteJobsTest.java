/*
 * Runs the route save, submit and import plug-ins on the in-memory host and checks the error lines
 * and stored rows that each run leaves. Each test passes "" as the store, so it starts with
 * nothing saved. It builds its rows with route(), which appends extra properties after the
 * defaults. The host parses each row into a map, so an appended key replaces the default of the
 * same name. errors() then picks out one row's messages by the number prefix the host gives each
 * error line.
 */
package kd.bd.macc.opplugin;

import static kd.bd.macc.opplugin.Scenarios.ORG100;
import static kd.bd.macc.opplugin.Scenarios.errors;
import static kd.bd.macc.opplugin.Scenarios.rows;
import static kd.bd.macc.opplugin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.ScenarioHost.Result;

class RouteJobsTest {

    /** A route of processtype A for material 501, created by org 100, with more properties appended. */
    private static String route(String number, String more) {
        // The text passed as more must begin with a comma when it is not empty, because it is
        // joined straight after the unit property. For example, route("X", "") ends in
        // unit:{id:9}}, and route("X", ",keycol:'K'") ends in unit:{id:9},keycol:'K'}.
        return "{id:0,number:'" + number + "',name:'R',createorg:" + ORG100 + ",processtype:'A',material:{id:501,number:'M1',masterid:{id:501}},"
                + "unit:{id:9}" + more + "}";
    }

    @Test
    void saveFillsSyncTimeTimestampAndKeycolOnce() throws Exception {
        // The three rows use materials 501, 502 and 503. With different materials, no row can
        // clash with another as a second route of the same material. TIMED brings its own
        // synctime, NOW brings none, and KEPT brings its own keycol.
        Result result = run("", "cad_route", "save", "CadRouterOpPlugin", "data:[" + route("TIMED", ",synctime:'2024-03-01 10:00:00'")
                + "," + route("NOW", ",material:{id:502,masterid:{id:502}}") + "," + route("KEPT", ",material:{id:503},keycol:'K'") + "]");
        // The second argument prints the error lines if the assertion fails.
        assertTrue(result.errors.isEmpty(), result.errors.toString());
        JSONObject timed = rows(result, "cad_route").getJSONObject(0);
        // The expected value comes from the same date text and pattern rather than from a written
        // constant, so synctimestamp must hold the milliseconds of synctime.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-01 10:00:00").getTime(), timed.getLongValue("synctimestamp"));
        assertNotNull(timed.getString("keycol"));
        // Row 1 is NOW, which had no synctime, so the save must have filled one in.
        assertNotNull(rows(result, "cad_route").getJSONObject(1).getString("synctime"));
        // A keycol the row already has is kept unchanged rather than replaced.
        assertEquals("K", rows(result, "cad_route").getJSONObject(2).getString("keycol"));
    }

    @Test
    void saveChecksRequiredFieldsByProcessType() throws Exception {
        // Each row drops different required fields. A loses its material and unit. B and C lose
        // only the unit. NONAME has an empty name but has a material and a version.
        Result result = run("", "cad_route", "save", "CadRouterOpPlugin", "data:[" + route("A", ",material:null,unit:null")
                + "," + route("B", ",processtype:'B',unit:null") + "," + route("C", ",processtype:'C',unit:null")
                + "," + route("NONAME", ",name:'',material:{id:504},version:{id:3}") + "]");
        assertEquals(Arrays.asList("请填写“物料编码”", "请填写“计量单位”"), errors(result, "A"));
        // Under processtype B, the material control group is required and, unlike under A, the
        // unit message asks for the default unit.
        assertEquals(Arrays.asList("请填写“物料控制组”", "请填写“默认计量单位”"), errors(result, "B"));
        assertEquals(Arrays.asList("请填写“默认计量单位”"), errors(result, "C"));
        // Only the name is reported here, so an empty string counts as a missing name.
        assertEquals(Arrays.asList("请填写“工艺路线名称”"), errors(result, "NONAME"));
    }

    @Test
    void saveRefusesDuplicatesWithinTheirBucketOnly() throws Exception {
        // The main flag and the material group are kept as fragments so that pairs of rows differ
        // only in their number or in one appended property.
        String main = ",ismainprocess:true";
        String group = ",processtype:'B',materialgroup:{id:40,name:'G'}";
        // The rows come in pairs or triples per bucket: main and alternate routes under
        // processtype A, B (material group 40) and C (group 50). In each bucket, the first row is
        // meant to pass and a later one to clash.
        Result result = run("", "cad_route", "save", "CadRouterOpPlugin", "data:[" + route("MAIN1", main) + "," + route("MAIN2", main)
                + "," + route("MAINOTHERORG", main + ",createorg:{id:200}") + "," + route("ALT0", "")
                + "," + route("ALT1", ",material:{id:503},version:{name:'V1'}") + "," + route("ALT2", ",createorg:{id:200},material:{id:503},version:{name:'V2'}") + "," + route("ALT3", ",material:{id:503}")
                + "," + route("GRP1", main + group) + "," + route("GRP2", main + group)
                + "," + route("GRPALT1", group + ",version:{name:'V1'}") + "," + route("GRPALT2", group + ",version:{name:'V2'}") + "," + route("GRPALT3", group)
                + "," + route("GEN1", main + ",processtype:'C',group:{id:50}") + "," + route("GEN2", main + ",processtype:'C',group:{id:50}")
                + "," + route("GENALT1", ",processtype:'C',version:{name:'V1'}") + "," + route("GENALT2", ",processtype:'C',version:{name:'V2'}") + "," + route("GENALT3", ",processtype:'C'") + "]");
        // MAINOTHERORG differs from MAIN1 only in having creating org 200, and it gets no error.
        assertEquals(Arrays.asList("工艺类型[物料]已存在相同物料+辅助属性的主工艺路线！"), errors(result, "MAIN2"));
        // ALT2 is reported although its org and version both differ from ALT1's. The message names
        // the version of the row being refused.
        assertEquals(Arrays.asList("工艺类型[物料]版本[V2]已存在相同物料+ "), errors(result, "ALT2"));
        assertEquals(Arrays.asList("工艺类型[物料组]已存在相同物料控制组的主工艺路线！"), errors(result, "GRP2"));
        assertEquals(Arrays.asList("工艺类型[物料组]版本[V2]已存在 物料控制组[G] "), errors(result, "GRPALT2"));
        assertEquals(Arrays.asList("工艺类型[通用]当前工艺路线分组下已存在主工艺路线！"), errors(result, "GEN2"));
        assertEquals(Arrays.asList("工艺类型[通用]版本[V2]已存在 工艺路线分组[全部]+ "), errors(result, "GENALT2"));
        // A row without a version shows empty brackets in the message.
        assertEquals(Arrays.asList("工艺类型[物料]版本[]已存在相同物料+ "), errors(result, "ALT3"));
        assertEquals(Arrays.asList("工艺类型[物料组]版本[]已存在 物料控制组[G] "), errors(result, "GRPALT3"));
        assertEquals(Arrays.asList("工艺类型[通用]版本[]已存在 工艺路线分组[全部]+ "), errors(result, "GENALT3"));
        // The total of nine errors shows that MAIN1, MAINOTHERORG, ALT0, ALT1, GRP1, GRPALT1, GEN1
        // and GENALT1 all pass. It also shows that no row clashes with one in another bucket, such
        // as ALT0 with MAIN1 on material 501.
        assertEquals(9, result.errors.size(), result.errors.toString());
    }

    @Test
    void submitChecksNameAndPriceAffectingAuxAndDefaultsSyncTime() throws Exception {
        // NOAUX's material has auxiliary properties turned on, with one entry that affects price,
        // but the row sets no auxiliary value.
        Result result = run("", "cad_route", "submit", "CadRouterSubmitOp", "data:[" + route("NONAME", ",name:''")
                + "," + route("NOAUX", ",material:{id:502,number:'P2',isuseauxpty:true,auxptyentry:[{isaffectprice:true}]}")
                + "," + route("OK", ",material:{id:503}") + "]");
        assertEquals(Arrays.asList("工艺路线名称不能为空。"), errors(result, "NONAME"));
        assertEquals(Arrays.asList("物料编码[P2]启用了辅助属性，影响价格的辅助属性必录。"), errors(result, "NOAUX"));
        // NONAME and NOAUX fail validation and are never written, so the only row in the store is
        // OK at index 0.
        JSONObject ok = rows(result, "cad_route").getJSONObject(0);
        // Status B is set by the host's own change for submit, after the plug-in's earlier events.
        assertEquals("B", ok.getString("status"));
        assertNotNull(ok.getString("synctime"));
    }

    @Test
    void importRejectsARouteWithoutCreatingOrg() throws Exception {
        // R1 has no creating org, and R2 has org 100.
        Result result = run("", "cad_route", "import", "CostRouteImportOp", "data:[{number:'R1'},{number:'R2',createorg:" + ORG100 + "}]");
        // One log line is written for the rejected row.
        assertEquals(Collections.singletonList("引入失败。创建组织或者生产组织未填写,请检查。"), result.logs);
        // Only R2 is saved, because beforeImportData refused R1.
        assertEquals("R2", rows(result, "cad_route").getJSONObject(0).getString("number"));
    }
}
