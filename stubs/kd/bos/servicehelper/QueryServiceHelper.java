// Stand-in for the platform's QueryServiceHelper: flat queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.find(entity, filters).isEmpty();
    }

    /**
     * selectFields is "f1,ref.f2 alias": each result row holds those values under their alias (or
     * their name), a reference as its id.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(new MainEntityType(entity));
        for (DynamicObject row : MemoryStore.find(entity, filters)) {
            DynamicObject flat = result.addNew();
            for (String field : selectFields.split(",")) {
                String[] nameAndAlias = field.trim().split("\\s+");
                Object value = row.get(nameAndAlias[0]);
                flat.set(nameAndAlias[nameAndAlias.length - 1],
                        value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return result;
    }
}
