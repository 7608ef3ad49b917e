/*
 * Checks that one subject's per-table AI configuration can be exported as JSON and imported into
 * another subject. The test seeds two subjects, exports from mig-a, imports into mig-b, and reads
 * the stored row back. It decodes the byte responses with AiQueryServiceTest's static helpers.
 */
package kd.bos.mservice.abi.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;

class AiConfigMigrationServiceTest {

    @Test
    void movesASubjectsConfigurationToAnotherSubject() {
        // Both subjects have a table named "orders", but with different ids (ta1, tb1), so a
        // config can only be carried over by matching names. mig-b has no "stock" table, so that
        // config has no target and is expected among the skipped tables.
        DB.execute(null, "INSERT INTO t_abi_subject_table (fsubjectid, ftableid, fname) VALUES "
                + "('mig-a', 'ta1', 'orders'), ('mig-a', 'ta2', 'stock'), ('mig-b', 'tb1', 'orders')", null);
        DB.execute(null, "INSERT INTO t_abi_ai_table_config (fsubjectid, ftableid, fconfig) VALUES "
                + "('mig-a', 'ta1', '{\"fields\":[{\"fieldId\":\"amount\",\"bizSemantic\":\"金额\"}]}'), "
                + "('mig-a', 'ta2', '{\"fields\":[]}')", null);
        AiConfigMigrationService service = new AiConfigMigrationService();

        Map<String, Object> exported = AiQueryServiceTest.data(AiQueryServiceTest.call(
                service.exportConfig(AiQueryServiceTest.params("subjectId", "mig-a"))));
        String json = (String) exported.get("configJson");
        Map<String, Object> imported = AiQueryServiceTest.data(AiQueryServiceTest.call(
                service.importConfig(AiQueryServiceTest.params("targetSubjectId", "mig-b", "configJson", json))));
        assertEquals(Collections.singletonList("orders"), imported.get("importedTables"));
        assertEquals(Arrays.asList("stock"), imported.get("skippedTables"));
        String moved = DB.query(null, "SELECT fconfig FROM t_abi_ai_table_config WHERE fsubjectid = 'mig-b' AND ftableid = 'tb1'",
                rs -> rs.next() ? rs.getString(1) : null);
        // The config text must arrive unchanged, including the non-ASCII semantic value.
        assertEquals("{\"fields\":[{\"fieldId\":\"amount\",\"bizSemantic\":\"金额\"}]}", moved);

        // An export without subjectId fails, and so does an import that has only subjectId and
        // lacks targetSubjectId and configJson.
        assertFalse((Boolean) AiQueryServiceTest.call(service.exportConfig(AiQueryServiceTest.params())).get("status"));
        assertFalse((Boolean) AiQueryServiceTest.call(service.importConfig(AiQueryServiceTest.params("subjectId", "mig-b"))).get("status"));
    }
}
