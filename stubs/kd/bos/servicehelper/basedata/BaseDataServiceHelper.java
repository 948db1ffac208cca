// Stand-in for the platform's BaseDataServiceHelper: control strategies come from the rows of
// bos_ctrlstrategy (entity, defaultctrlstrategy, ctrlview) and the org tree from bos_org_structure
// (view, org, parent) in the in-memory store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class BaseDataServiceHelper {

    /** The entity's control strategy row, holding defaultctrlstrategy; null when it has none. */
    public static DynamicObject getDefaultCtrlStrtgy(String entity) {
        List<DynamicObject> rows = MemoryStore.find("bos_ctrlstrategy", new QFilter("entity", "=", entity));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The entity's control view, or null. */
    public static DynamicObject getCtrlview(String entity) {
        DynamicObject strategy = getDefaultCtrlStrtgy(entity);
        return strategy == null ? null : strategy.getDynamicObject("ctrlview");
    }

    /** The control strategy that records of the entity created by the org get: the entity's default. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        DynamicObject strategy = getDefaultCtrlStrtgy(entity);
        return strategy == null ? null : strategy.getString("defaultctrlstrategy");
    }

    /**
     * Filters field on the records of the entity the org may use: those created by the org or by
     * an org above it in the entity's control view. Null when the entity has no control strategy.
     */
    public static QFilter getBaseDataProFilter(String entity, Long orgId, String field) {
        DynamicObject strategy = getDefaultCtrlStrtgy(entity);
        if (strategy == null) {
            return null;
        }
        List<Long> orgs = new ArrayList<>();
        for (long org = orgId; org != 0L && !orgs.contains(org); ) {
            orgs.add(org);
            List<DynamicObject> up = MemoryStore.find("bos_org_structure",
                    new QFilter("view", "=", strategy.getLong("ctrlview")), new QFilter("org", "=", org));
            org = up.isEmpty() ? 0L : up.get(0).getLong("parent");
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : MemoryStore.find(entity, new QFilter("createorg", "in", orgs))) {
            ids.add(row.getPkValue());
        }
        return new QFilter(field, "in", ids);
    }
}
