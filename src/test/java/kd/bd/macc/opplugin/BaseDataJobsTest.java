/*
 * Runs base-data operation plug-ins through Scenarios.run against a store given as JSON-like text,
 * then reads stored rows by id and error messages by record number. Covers the auditor stamps of
 * audit and unaudit on cost types, refusal to unaudit a cost type that other tables refer to, and
 * refusal to delete elements and sub-elements that are preset, disabled or still have details.
 */
package kd.bd.macc.opplugin;

import static kd.bd.macc.opplugin.Scenarios.errors;
import static kd.bd.macc.opplugin.Scenarios.row;
import static kd.bd.macc.opplugin.Scenarios.rows;
import static kd.bd.macc.opplugin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.ScenarioHost.Result;

class BaseDataJobsTest {

    @Test
    void auditStampsTheAuditorOnlyOnAudit() throws Exception {
        // The operation's user id, 1001 in this host, is expected in both auditor and auditor_id,
        // and auditdate must get a value.
        JSONObject audited = row(run("cad_costtype:[{id:1,number:'CT'}]", "cad_costtype", "audit", "BaseAuditOpPlugin", "ids:[1]"),
                "cad_costtype", 1);
        assertEquals(1001L, audited.getLongValue("auditor"));
        assertEquals(1001L, audited.getLongValue("auditor_id"));
        assertNotNull(audited.getString("auditdate"));
        // The same plug-in run under the operation key check must leave the row without an
        // auditor, so the stamps depend on the key being audit.
        JSONObject other = row(run("cad_costtype:[{id:1,number:'CT'}]", "cad_costtype", "check", "BaseAuditOpPlugin", "ids:[1]"),
                "cad_costtype", 1);
        assertFalse(other.containsKey("auditor"));
    }

    @Test
    void unauditClearsTheAuditor() throws Exception {
        // Starts from a row that already carries an auditor, its id and an audit date; unaudit
        // must clear all three, not only the id.
        JSONObject row = row(run("cad_costtype:[{id:1,number:'CT',auditor:7,auditor_id:7,auditdate:'2024-01-01'}]", "cad_costtype",
                "unaudit", "BeseUnAuditOpPlugin", "ids:[1]"), "cad_costtype", 1);
        assertNull(row.get("auditor"));
        assertNull(row.get("auditor_id"));
        assertNull(row.get("auditdate"));
    }

    @Test
    void costTypeUnauditIsRefusedOncePerReferringTable() throws Exception {
        // USED will be referred to from seven tables and FREE from none; both start in status C.
        StringBuilder store = new StringBuilder("cad_costtype:[{id:1,number:'USED',status:'C'},{id:2,number:'FREE',status:'C'}]");
        for (String table : new String[] {"cad_matcostinfo", "cad_subelement_material", "cad_outsourceprice", "cad_purprices",
                "cad_resourcerate", "cad_bomsetting", "cad_routersetting"}) {
            // Each referring table gets one row whose costtype points at cost type 1.
            store.append(',').append(table).append(":[{id:9,costtype:{id:1}}]");
        }
        Result result = run(store.toString(), "cad_costtype", "unaudit", "CostTypeUnAuditOpPlugin", "ids:[1,2]");
        // One refusal is expected per referring table, in this table order; each message is the
        // table's bracketed name followed by a shared suffix, so stripping the suffix leaves just
        // the seven names.
        assertEquals(Arrays.asList("【物料成本信息】", "【成本子要素与物料对应表】", "【产品委外标准价目表】", "【产品采购价目表】",
                "【资源标准工时费率表】", "【成本BOM参数设置】", "【成本工艺路线设置】"),
                errors(result, "USED").stream().map(m -> m.replace("已引用该成本类型，不能反审核。", "")).collect(java.util.stream.Collectors.toList()));
        // The refused cost type keeps status C while the free one moves to A, so refusal is
        // decided per record, not for the whole batch.
        assertEquals("C", row(result, "cad_costtype", 1).getString("status"));
        assertEquals("A", row(result, "cad_costtype", 2).getString("status"));
    }

    @Test
    void elementDeleteIsRefusedForSystemElementsAndElementsWithDetails() throws Exception {
        // Element 1 is system-preset, element 2 has a detail row 20 pointing at it, and element 3
        // has neither.
        Result result = run("cad_element:[{id:1,number:'SYS',issystem:true},{id:2,number:'DETAILED'},{id:3,number:'FREE'}],"
                + "cad_elementdetail:[{id:20,element:{id:2}}]", "cad_element", "delete", "ElementDeleteOpPlugin", "ids:[1,2,3]");
        // Messages come in id order; the detail refusal is expected with an empty number before
        // the colon, unlike the preset one.
        assertEquals(Arrays.asList("编码为SYS: 系统预置的成本要素不允许删除。", ": 当前成本要素下匹配了成本子要素，请先删除成本子要素。"), result.errors);
        // Both refused elements stay in the store and only FREE is deleted.
        assertEquals(2, rows(result, "cad_element").size());
        assertNull(row(result, "cad_element", 3));
    }

    @Test
    void subElementDeleteIsRefusedWhenDisabledOrPresetElseTakesItsDetails() throws Exception {
        // OFF is disabled and preset, SYS is enabled and preset, FREE is enabled and not preset;
        // details 20 and 21 belong to OFF and FREE.
        Result result = run("cad_subelement:[{id:1,number:'OFF',enable:'0',issystem:true},{id:2,number:'SYS',enable:'1',issystem:true},"
                + "{id:3,number:'FREE',enable:'1'}],cad_elementdetail:[{id:20,subelement:{id:1}},{id:21,subelement:{id:3}}]",
                "cad_subelement", "delete", "SubElementDeleteOpPlugin", "ids:[1,2,3]");
        // OFF is also preset yet gets only the disabled message, so one refusal is reported per
        // sub-element.
        assertEquals(Collections.singletonList("数据已禁用，不能删除。"), errors(result, "OFF"));
        assertEquals(Collections.singletonList("系统预置的成本子要素不允许删除。"), errors(result, "SYS"));
        assertNull(row(result, "cad_subelement", 3));
        // Deleting FREE also removes its detail 21, while detail 20 stays with the refused OFF.
        assertNull(row(result, "cad_elementdetail", 21));
        assertNotNull(row(result, "cad_elementdetail", 20));
    }
}
