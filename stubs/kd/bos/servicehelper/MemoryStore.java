// Stand-in only: the one in-memory data store behind the platform's query, load, save and delete
// services. It is no platform class; the services of this stand-in read and write through it.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Rows by entity name. Records go in and come out as deep copies, so a change to a loaded record
 * is kept only once it is saved.
 */
public final class MemoryStore {

    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();

    private MemoryStore() {
    }

    public static void clear() {
        TABLES.clear();
    }

    /** The stored rows themselves, entity by entity. */
    public static Map<String, List<DynamicObject>> tables() {
        return TABLES;
    }

    /** Copies of the rows of the entity that meet every filter. */
    public static List<DynamicObject> find(String entity, QFilter... filters) {
        return TABLES.getOrDefault(entity, new ArrayList<>()).stream().filter(row -> QFilter.matches(row, filters)).map(DynamicObject::copy)
                .collect(Collectors.toList());
    }

    /**
     * Writes the record's properties over the stored row with its id. A record with no id, or id
     * 0, gets a new id, set on the record too.
     */
    public static void write(DynamicObject record) {
        List<DynamicObject> rows = TABLES.computeIfAbsent(record.getDataEntityType().getName(), key -> new ArrayList<>());
        if (record.getLong("id") == 0L) {
            long maxId = TABLES.values().stream().flatMap(List::stream).mapToLong(row -> row.getLong("id")).max().orElse(0L);
            record.set("id", maxId + 1);
        }
        DynamicObject copy = record.copy();
        for (DynamicObject row : rows) {
            if (row.getLong("id") == record.getLong("id")) {
                copy.getValues().forEach(row::set);
                return;
            }
        }
        rows.add(copy);
    }

    public static void delete(String entity, Object[] ids) {
        QFilter byId = new QFilter("id", "in", Arrays.asList(ids));
        TABLES.getOrDefault(entity, new ArrayList<>()).removeIf(row -> QFilter.matches(row, new QFilter[] {byId}));
    }
}
