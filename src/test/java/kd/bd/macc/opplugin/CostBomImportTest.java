/*
 * Runs the cost BOM import plug-in and checks its log lines and which cad_costbom rows get stored.
 * Rejected rows are reported in result.logs rather than as per-number errors, and a stored row
 * that gives no ctrlstrategy of its own is expected to get '2'.
 */
package kd.bd.macc.opplugin;

import static kd.bd.macc.opplugin.Scenarios.ORG100;
import static kd.bd.macc.opplugin.Scenarios.ORGS;
import static kd.bd.macc.opplugin.Scenarios.rows;
import static kd.bd.macc.opplugin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.ScenarioHost.Result;

class CostBomImportTest {

    /**
     * Material FRAME with base unit pcs, so a component naming FRAME must use pcs.
     */
    private static final String MATERIALS = ORGS + ",bd_material:[{id:601,number:'FRAME',status:'C',enable:'1',baseunit:{id:9,number:'pcs'}}]";

    /** A cost BOM row of BIKE created by org 100, with more properties appended. */
    private static String costBom(String number, String more) {
        // Materials are named by number only, and text appended in more comes after the defaults.
        return "{number:'" + number + "',createorg:" + ORG100 + ",material:{number:'BIKE'}" + more + "}";
    }

    @Test
    void importRejectsBadRowsAndGivesSavedOnesTheDefaultStrategy() throws Exception {
        // Five rows: no create org, a co-product repeating the product BIKE, a component unit kg
        // against base pcs, a valid row, and one with its own strategy '7'.
        Result result = run(MATERIALS, "cad_costbom", "import", "CostBomImportOp", "data:[" + costBom("NOORG", ",createorg:null")
                + "," + costBom("SAMECOP", ",copentry:[{copentrymaterial:{number:'CP'}},{copentrymaterial:{number:'BIKE'}}]")
                + "," + costBom("BADUNIT", ",copentry:[{copentrymaterial:{number:'CP'}}],entry:[{entrymaterial:{number:'FRAME'},entryunit:{number:'kg'}}]")
                + "," + costBom("OK", ",copentry:[{copentrymaterial:{number:'CP'}}],entry:[{entrymaterial:{number:'FRAME'},entryunit:{number:'pcs'}}]")
                + "," + costBom("OWNSTRATEGY", ",ctrlstrategy:'7'") + "]");
        // One log line per rejected row, in input order; the unit message names the component's
        // number.
        assertEquals(Arrays.asList("引入失败。创建组织未填写,请检查。", "引入失败。主产品、联产品、副产品编码存在重复。",
                "组件[编码：FRAME]计量单位和组件编码对应物料基本单位不匹配。"), result.logs);
        // Only OK and OWNSTRATEGY are stored, in input order.
        assertEquals(2, rows(result, "cad_costbom").size());
        JSONObject ok = rows(result, "cad_costbom").getJSONObject(0);
        assertEquals("OK", ok.getString("number"));
        assertEquals("2", ok.getString("ctrlstrategy"));
        // A strategy given in the import row is kept as given.
        assertEquals("7", rows(result, "cad_costbom").getJSONObject(1).getString("ctrlstrategy"));
    }

    @Test
    void aCostBomWithoutCoProductsStillGetsTheUnitCheck() throws Exception {
        // This row has no copentry at all, yet the unit check must still run.
        Result result = run(MATERIALS, "cad_costbom", "import", "CostBomImportOp",
                "data:[" + costBom("BADUNIT", ",entry:[{entrymaterial:{number:'FRAME'},entryunit:{number:'kg'}}]") + "]");
        assertEquals(Arrays.asList("组件[编码：FRAME]计量单位和组件编码对应物料基本单位不匹配。"), result.logs);
        // The row is rejected, so nothing is stored.
        assertEquals(0, rows(result, "cad_costbom").size());
    }
}
