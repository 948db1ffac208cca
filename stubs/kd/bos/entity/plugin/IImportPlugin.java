// Stand-in for the platform's IImportPlugin: the import events, both optional.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    /** Called with each parsed data row before it is saved; false rejects the row. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    /** Called with the ids of the rows saved. */
    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
    }
}
