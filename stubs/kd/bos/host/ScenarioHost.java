// Stand-in only: the example host. The platform that loads the plug-ins cannot run here; this host
// does its part and no more: it runs one plug-in's operation or import on a scenario file.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Scenario: {"user", "store": {entity: [rows]}, "entity", "operation", "plugin", "ids": [stored rows
 * to operate on], "data": [new or edited rows]}. A JSON object is a record, an array of objects an
 * entry, "yyyy-MM-dd[ HH:mm:ss]" a date, a whole number a Long, a decimal a BigDecimal.
 */
public class ScenarioHost {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /** The field and value that each operation's own change sets before it writes the rows. */
    private static final Map<String, String[]> OWN_CHANGES = new HashMap<>();

    static {
        OWN_CHANGES.put("submit", new String[] {"status", "B"});
        OWN_CHANGES.put("audit", new String[] {"status", "C"});
        OWN_CHANGES.put("unaudit", new String[] {"status", "A"});
        OWN_CHANGES.put("enable", new String[] {"enable", "1"});
        OWN_CHANGES.put("disable", new String[] {"enable", "0"});
    }

    /** What a run shows: validation errors, import logs and the whole store afterwards. */
    public static class Result {
        public final List<String> errors = new ArrayList<>();
        public final List<String> logs = new ArrayList<>();
        public JSONObject store;
    }

    public static void main(String[] args) throws Exception {
        Result result = run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        result.errors.forEach(System.out::println);
        result.logs.forEach(System.out::println);
        System.out.println(JSON.toJSONString(result.store, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    public static Result run(String scenarioJson) throws Exception {
        JSONObject scenario = JSON.parseObject(scenarioJson, Feature.OrderedField);
        MemoryStore.clear();
        RequestContext.get().setUserId(scenario.getLongValue("user"));
        JSONObject store = scenario.containsKey("store") ? scenario.getJSONObject("store") : new JSONObject();
        for (String entity : store.keySet()) {
            for (Object row : store.getJSONArray(entity)) {
                MemoryStore.write(toRecord(entity, (JSONObject) row));
            }
        }
        String entity = scenario.getString("entity");
        String operation = scenario.getString("operation");
        JSONArray data = scenario.containsKey("data") ? scenario.getJSONArray("data") : new JSONArray();
        Object plugin = Class.forName(scenario.getString("plugin")).getDeclaredConstructor().newInstance();
        Result result = new Result();
        if ("import".equals(operation)) {
            importRows((IImportPlugin) plugin, entity, data, result);
        } else {
            List<DynamicObject> rows = new ArrayList<>();
            if (scenario.containsKey("ids")) {
                rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(scenario.getJSONArray("ids").toArray(),
                        EntityMetadataCache.getDataEntityType(entity))));
            }
            for (Object row : data) {
                DynamicObject record = toRecord(entity, (JSONObject) row);
                record.getValues().putIfAbsent("id", 0L);
                rows.add(record);
            }
            operate((AbstractOperationServicePlugIn) plugin, operation, entity, rows, result);
        }
        result.store = new JSONObject(true);
        MemoryStore.tables().forEach((name, rows) -> result.store.put(name, toJson(rows)));
        return result;
    }

    /** Each row, as parsed JSON, goes to beforeImportData; the rows it passes are saved. */
    private static void importRows(IImportPlugin plugin, String entity, JSONArray data, Result result) {
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Object row : data) {
            // This host always passes a new, empty option map, whereas the platform passes the
            // import's options in it.
            if (plugin.beforeImportData((JSONObject) row, new HashMap<>(), logs)) {
                DynamicObject record = toRecord(entity, (JSONObject) row);
                SaveServiceHelper.save(new DynamicObject[] {record});
                ids.add(record.getPkValue());
            }
        }
        plugin.afterImportData(ids, logs);
        logs.forEach(log -> result.logs.add(log.getMessage()));
    }

    /** The platform's order of events; rows with a validation error leave the operation. */
    private static void operate(AbstractOperationServicePlugIn plugin, String operation, String entity,
            List<DynamicObject> rows, Result result) {
        // This host never reads the field keys that a plug-in adds, so every property in a row is
        // loaded. The platform loads only the fields that are requested.
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugin.onAddValidators(validators);
        ExtendedDataEntity[] extended = rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        Set<DynamicObject> failed = new HashSet<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setDataEntities(extended);
            validator.setOperateKey(operation);
            validator.validate();
            validator.getValidateResult().getErrors().forEach((row, messages) -> {
                failed.add(row.getDataEntity());
                messages.forEach(message -> result.errors.add(row.getBillNo() + ": " + message));
            });
        }
        DynamicObject[] passed = rows.stream().filter(row -> !failed.contains(row)).toArray(DynamicObject[]::new);
        if (passed.length == 0) {
            return;
        }
        plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(operation, passed));
        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operation, passed));
        change(operation, entity, passed);
        plugin.endOperationTransaction(new EndOperationTransactionArgs(operation, passed));
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operation, passed));
    }

    /** The operation's own change; any other key changes nothing. */
    private static void change(String operation, String entity, DynamicObject[] rows) {
        if ("delete".equals(operation)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity),
                    Arrays.stream(rows).map(DynamicObject::getPkValue).toArray());
            return;
        }
        String[] fieldAndValue = OWN_CHANGES.get(operation);
        if (fieldAndValue != null) {
            for (DynamicObject row : rows) {
                row.set(fieldAndValue[0], fieldAndValue[1]);
            }
        }
        if (fieldAndValue != null || "save".equals(operation)) {
            SaveServiceHelper.save(rows);
        }
    }

    private static DynamicObject toRecord(String entity, JSONObject json) {
        DynamicObject record = new DynamicObject(new MainEntityType(entity));
        json.forEach((name, value) -> record.set(name, toValue(name, value)));
        return record;
    }

    private static Object toValue(String name, Object value) {
        if (value instanceof JSONObject) {
            return toRecord(name, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new MainEntityType(name));
            ((JSONArray) value).forEach(row -> rows.add(toRecord(name, (JSONObject) row)));
            return rows;
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return JSON.parseObject('"' + (String) value + '"', Date.class);
        }
        return value instanceof Integer || value instanceof Long ? Long.valueOf(((Number) value).longValue()) : value;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            ((DynamicObject) value).getValues().forEach((name, property) -> json.put(name, toJson(property)));
            return json;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            ((Collection<?>) value).forEach(row -> array.add(toJson(row)));
            return array;
        }
        return value instanceof Date ? new SimpleDateFormat(DATE_TIME).format(value) : value;
    }
}
