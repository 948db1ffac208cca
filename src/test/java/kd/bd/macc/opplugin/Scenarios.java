package kd.bd.macc.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScenarioHost;

/** Builds scenarios for the example host and reads its results. */
final class Scenarios {

    /**
     * This is a reference with an id, so getLong("createorg") reads 100.
     */
    static final String ORG100 = "{id:100,name:'P100'}";

    /** Orgs 100 (duty 04,10) with 110 below it, and 200; view 16 is cad_bom's control view, default strategy 5. */
    static final String ORGS = "bos_org:[{id:100,duty:'04,10'},{id:110,duty:'04'},{id:200,duty:'04'},{id:300,duty:'10'},{id:400,duty:'04'}],"
            + "bos_org_structure:[{id:1,view:16,org:100,parent:0},{id:2,view:16,org:110,parent:100},{id:3,view:16,org:200,parent:0}],"
            + "bos_ctrlstrategy:[{id:4,entity:'cad_bom',defaultctrlstrategy:'5',ctrlview:{id:16}},{id:5,entity:'cad_costbom',defaultctrlstrategy:'2'}]";

    static final String BIKE = "{id:501,number:'BIKE',masterid:{id:501},baseunit:{id:9,name:'pcs'}}";

    private Scenarios() {
    }

    /** A BOM of BIKE created by org 100, with more properties appended. */
    static String bom(String number, String more) {
        // Properties in more replace the same keys written earlier in the text.
        return "{id:0,number:'" + number + "',createorg:" + ORG100 + ",type:{id:7,purpose:'A'},material:" + BIKE + more + "}";
    }

    /** rows is "ids:[...]" or "data:[...]". */
    static ScenarioHost.Result run(String store, String entity, String operation, String plugin, String rows) throws Exception {
        // store is the inside of the store object, so "" starts from an empty store; plugin is a
        // simple class name in this package.
        return ScenarioHost.run("{user:'1001',store:{" + store + "},entity:'" + entity + "',operation:'" + operation
                + "',plugin:'kd.bd.macc.opplugin." + plugin + "'," + rows + "}");
    }

    static JSONArray rows(ScenarioHost.Result result, String entity) {
        // An entity with no stored rows reads as an empty array, so callers need no null check.
        return result.store.containsKey(entity) ? result.store.getJSONArray(entity) : new JSONArray();
    }

    static JSONObject row(ScenarioHost.Result result, String entity, long id) {
        // Gives null when no row has that id.
        return rows(result, entity).stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == id)
                .findFirst().orElse(null);
    }

    /** The messages of the error lines of the row with that number. */
    static List<String> errors(ScenarioHost.Result result, String number) {
        // The host writes each error as "number: message"; matching on the colon and space keeps
        // "A" from taking the lines of "ALT2".
        return result.errors.stream().filter(line -> line.startsWith(number + ": "))
                .map(line -> line.substring(number.length() + 2)).collect(Collectors.toList());
    }
}
