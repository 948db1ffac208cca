// Stand-in for the platform's BusinessDataServiceHelper: loads whole records from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Loads always give whole records; the stand-in has no field metadata to load fewer properties.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return MemoryStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        return MemoryStore.find(type.getName(), new QFilter("id", "in", Arrays.asList(ids))).toArray(new DynamicObject[0]);
    }

    /** The record with that id, or null. */
    public static DynamicObject loadSingle(Object id, String entity) {
        List<DynamicObject> found = MemoryStore.find(entity, new QFilter("id", "=", id));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new MainEntityType(entity));
    }
}
