// Stand-in for the platform's OrgUnitServiceHelper: answers from the rows of bos_org (id, duty as
// "04,10"), bos_org_structure (view, org, parent) and bos_org_biz_relation (fromduty, toduty,
// fromorg, toorg) in the in-memory store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class OrgUnitServiceHelper {

    /** The orgs among orgIds that have the duty. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : MemoryStore.find("bos_org", new QFilter("id", "in", orgIds))) {
            if (org.getString("duty") != null && Arrays.asList(org.getString("duty").split(",")).contains(duty)) {
                result.add(org.getLong("id"));
            }
        }
        return result;
    }

    /** Every org in the view; the stand-in keeps no disabled orgs, so the flag changes nothing. */
    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        return column("bos_org_structure", "org", new QFilter("view", "=", viewId));
    }

    /** The orgs below the parents in the view, at any depth, and the parents too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> parentIds, boolean includeSelf) {
        List<Long> result = includeSelf ? new ArrayList<>(parentIds) : new ArrayList<>();
        List<Long> parents = parentIds;
        while (!parents.isEmpty()) {
            List<Long> children = column("bos_org_structure", "org", new QFilter("view", "=", viewId),
                    new QFilter("parent", "in", parents));
            children.removeAll(result);
            result.addAll(children);
            parents = children;
        }
        return result;
    }

    /** The orgs that org, in fromDuty, delegates to in toDuty; org itself first when includeSelf. */
    public static List<Long> getAllToOrg(String fromDuty, String toDuty, Long orgId, boolean includeSelf) {
        List<Long> result = includeSelf ? new ArrayList<>(Arrays.asList(orgId)) : new ArrayList<>();
        result.addAll(column("bos_org_biz_relation", "toorg", new QFilter("fromduty", "=", fromDuty),
                new QFilter("toduty", "=", toDuty), new QFilter("fromorg", "=", orgId)));
        return result;
    }

    private static List<Long> column(String entity, String field, QFilter... filters) {
        List<Long> values = new ArrayList<>();
        for (DynamicObject row : MemoryStore.find(entity, filters)) {
            if (!values.contains(row.getLong(field))) {
                values.add(row.getLong(field));
            }
        }
        return values;
    }
}
