// Stand-in for the platform's DeleteServiceHelper: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MemoryStore;

public class DeleteServiceHelper {

    public static void delete(MainEntityType type, Object[] ids) {
        MemoryStore.delete(type.getName(), ids);
    }
}
