/*
 * Covers the operations on the salary confirmation records: save, sendconfirm, repeatsendconfirm,
 * revokeconfirm, modifyconfirmtpl and updateconfirminfo. One @BeforeAll stores employees, files, a
 * reason, an app parameter smssendnumlimit of 2, two templates and eight records, all shared by
 * every test. Results are checked through success ids, error pk values, stored fields, and
 * msg_message rows looked up by business id and tag.
 */
package kd.swc.hcdm.opplugin.decadjconfirm;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

class DecAdjConfirmOpTest {

    @BeforeAll
    static void data() {
        // Template 12201 has scope A, buttons 1,2, placeholders for the employee name and bsed,
        // and 7 valid days. Template 12202 has scope B and button 1. Record 12402 has no template,
        // 12403 has confirmstatus 1, and 12406 and 12407 are sent with sendnum 1 and 2.
        store("{\"hsbs_employee\": [{\"id\": 12001, \"empnumber\": \"E1\", \"name\": \"Ann\"},"
            + "{\"id\": 12002, \"empnumber\": \"E2\", \"name\": \"Bo\"}],"
            + "\"hcdm_adjfileinfo\": [{\"id\": 12101, \"number\": \"F1\"}, {\"id\": 12102, \"number\": \"F2\"}],"
            + "\"hsbs_salaryadjustrsn\": [{\"id\": 12301, \"name\": \"Raise\", \"attributiontype\": \"2\"}],"
            + "\"bos_appparam\": [{\"appnumber\": \"hcdm\", \"paramkey\": \"smssendnumlimit\", \"paramvalue\": \"2\"}],"
            + "\"hcdm_adjconfirmtpl\": [{\"id\": 12201, \"applyscope\": \"A\", \"buttonselect\": \"1,2\","
            + "\"content\": \"Dear ${employee.name}, from ${bsed}.\", \"validdays\": 7},"
            + "{\"id\": 12202, \"applyscope\": \"B\", \"buttonselect\": \"1\", \"content\": \"New ${adjfile.number}\"}],"
            + "\"hcdm_decadjconfirm\": [{\"id\": 12401, \"employee\": 12001, \"adjfile\": 12101, \"bizbillno\": \"B1\","
            + "\"bsed\": \"2026-01-01\", \"confirmtpl\": 12201, \"confirmstatus\": \"0\", \"sendstatus\": \"0\", \"sendnum\": 0,"
            + "\"salaryadjrsn\": 12301},"
            + "{\"id\": 12402, \"employee\": 12002, \"adjfile\": 12102, \"bizbillno\": \"B1\", \"confirmstatus\": \"0\","
            + "\"sendstatus\": \"0\"},"
            + "{\"id\": 12403, \"employee\": 12002, \"adjfile\": 12102, \"bizbillno\": \"B2\", \"confirmtpl\": 12201,"
            + "\"confirmstatus\": \"1\", \"sendstatus\": \"1\", \"sendnum\": 1},"
            + "{\"id\": 12404, \"employee\": 12001, \"adjfile\": 12101, \"bizbillno\": \"B3\", \"confirmtpl\": 12201,"
            + "\"confirmstatus\": \"0\", \"salaryadjrsn\": 12301},"
            + "{\"id\": 12405, \"employee\": 12002, \"adjfile\": 12102, \"bizbillno\": \"B4\", \"confirmtpl\": 12202,"
            + "\"confirmstatus\": \"0\"},"
            + "{\"id\": 12406, \"employee\": 12001, \"adjfile\": 12101, \"bizbillno\": \"B5\", \"confirmtpl\": 12201,"
            + "\"confirmstatus\": \"0\", \"sendstatus\": \"1\", \"sendnum\": 1},"
            + "{\"id\": 12407, \"employee\": 12001, \"adjfile\": 12101, \"bizbillno\": \"B6\", \"confirmtpl\": 12201,"
            + "\"confirmstatus\": \"0\", \"sendstatus\": \"1\", \"sendnum\": 2},"
            + "{\"id\": 12408, \"employee\": 12002, \"adjfile\": 12102, \"bizbillno\": \"B6\", \"confirmtpl\": 12201,"
            + "\"confirmstatus\": \"0\", \"sendstatus\": \"0\"}]}");
    }

    @Test
    void saveFillsDefaultsAndRefusesDuplicate() {
        // Rows 12501 and 12502 share bizbillno B9 but have different employees, and both are
        // saved. Row 12503 repeats the employee, file and bizbillno B1 of stored record 12401 and
        // is refused.
        OperationResult result = run("{\"entity\": \"hcdm_decadjconfirm\", \"operation\": \"save\", \"rows\": ["
            + "{\"id\": 12501, \"employee\": 12001, \"adjfile\": 12101, \"bizbillno\": \"B9\", \"confirmtpl\": 12201},"
            + "{\"id\": 12502, \"employee\": 12002, \"adjfile\": 12102, \"bizbillno\": \"B9\", \"confirmtpl\": 12201},"
            + "{\"id\": 12503, \"employee\": 12001, \"adjfile\": 12101, \"bizbillno\": \"B1\"}]}");

        assertEquals(Arrays.asList(12501L, 12502L), result.getSuccessPkIds());
        assertEquals(12503L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        // Row 12502 gave no statuses and no buttons. The save sets both statuses to 0 and takes
        // buttonselect 1,2 from template 12201.
        DynamicObject saved = stored("hcdm_decadjconfirm", 12502);
        assertEquals("0", saved.getString("confirmstatus"));
        assertEquals("0", saved.getString("sendstatus"));
        assertEquals("1,2", saved.getString("buttonselect"));
    }

    @Test
    void sendFillsLetterRecordsMessageAndRefusesRecordWithoutTemplate() {
        // Record 12402 has no confirmtpl, so only 12401 is sent.
        OperationResult result = run("{\"entity\": \"hcdm_decadjconfirm\", \"operation\": \"sendconfirm\","
            + "\"ids\": [12401, 12402]}");

        assertEquals(Collections.singletonList(12401L), result.getSuccessPkIds());
        assertEquals(12402L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        DynamicObject sent = stored("hcdm_decadjconfirm", 12401);
        // The placeholders are filled from the record: employee.name through employee 12001 gives
        // Ann, and bsed gives 2026-01-01. expirytime is set, and the template has 7 valid days.
        assertEquals("Dear Ann, from 2026-01-01.", sent.getString("content"));
        assertEquals("1", sent.getString("sendstatus"));
        assertEquals(1, sent.getInt("sendnum"));
        assertNotNull(sent.getDate("expirytime"));
        assertEquals(1, messages(12401, "confirm").length);
        // Exactly one message tagged confirm is stored for 12401, and its receiver is the employee
        // id 12001.
        assertEquals(12001L, messages(12401, "confirm")[0].getLong("receiver"));
    }

    @Test
    void repeatSendCountsUpToLimitThenRefuses() {
        // smssendnumlimit is 2 and 12406 starts with sendnum 1. The first repeat raises sendnum to
        // 2 and stores one remind message. The second repeat is refused and stores none.
        assertTrue(run("{\"entity\": \"hcdm_decadjconfirm\", \"operation\": \"repeatsendconfirm\", \"ids\": [12406]}")
            .isSuccess());
        assertEquals(2, stored("hcdm_decadjconfirm", 12406).getInt("sendnum"));
        assertEquals(1, messages(12406, "remind").length);

        assertFalse(run("{\"entity\": \"hcdm_decadjconfirm\", \"operation\": \"repeatsendconfirm\", \"ids\": [12406]}")
            .isSuccess());
        assertEquals(1, messages(12406, "remind").length);
    }

    @Test
    void revokeRefusesUnsentAndCountsSentDown() {
        // Record 12407 has sendstatus 1 and is revoked: its sendstatus becomes 2 and sendnum drops
        // from 2 to 1. Record 12408 has sendstatus 0 and is refused.
        OperationResult result = run("{\"entity\": \"hcdm_decadjconfirm\", \"operation\": \"revokeconfirm\","
            + "\"ids\": [12407, 12408]}");

        assertEquals(Collections.singletonList(12407L), result.getSuccessPkIds());
        assertEquals(12408L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("2", stored("hcdm_decadjconfirm", 12407).getString("sendstatus"));
        assertEquals(1, stored("hcdm_decadjconfirm", 12407).getInt("sendnum"));
    }

    @Test
    void modifyTemplateRefusesWrongScopeAndUpdatesLetter() {
        // Asking for template 12201 with scope A on 12404 fails and leaves confirmtpl at 12201.
        // Asking for template 12202, which has scope B, then succeeds.
        OperationResult result = run("{\"entity\": \"hcdm_decadjconfirm\", \"operation\": \"modifyconfirmtpl\","
            + "\"ids\": [12404], \"option\": {\"tplId\": \"12201\", \"isUpdate\": \"true\"}}");
        assertFalse(result.isSuccess());
        assertEquals(12201L, stored("hcdm_decadjconfirm", 12404).getLong("confirmtpl.id"));

        result = run("{\"entity\": \"hcdm_decadjconfirm\", \"operation\": \"modifyconfirmtpl\","
            + "\"ids\": [12404], \"option\": {\"tplId\": \"12202\", \"isUpdate\": \"true\"}}");
        assertTrue(result.isSuccess());
        DynamicObject changed = stored("hcdm_decadjconfirm", 12404);
        assertEquals(12202L, changed.getLong("confirmtpl.id"));
        // With isUpdate true, the letter is rebuilt from the new template. adjfile.number of file
        // 12101 gives New F1, and buttonselect follows the template's 1.
        assertEquals("New F1", changed.getString("content"));
        assertEquals("1", changed.getString("buttonselect"));
    }

    @Test
    void updateConfirmInfoMergesLetterAndRefusesConfirmedRecord() {
        // Record 12403 has confirmstatus 1 and is refused. Record 12405 is filled from its
        // template 12202, giving New F2 from file 12102 and button 1.
        OperationResult result = run("{\"entity\": \"hcdm_decadjconfirm\", \"operation\": \"updateconfirminfo\","
            + "\"ids\": [12403, 12405]}");

        assertEquals(Collections.singletonList(12405L), result.getSuccessPkIds());
        assertEquals(12403L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("New F2", stored("hcdm_decadjconfirm", 12405).getString("content"));
        assertEquals("1", stored("hcdm_decadjconfirm", 12405).getString("buttonselect"));
    }

    /**
     * Reads msg_message rows straight from the database by business id and tag, so a count holds
     * every message stored for that record so far. That is why the remind count stays at 1 after
     * the refused repeat.
     */
    private static DynamicObject[] messages(long bizDataId, String tag) {
        return DB.query(EntityMetadataCache.getDataEntityType("msg_message"),
            new QFilter[] {new QFilter("bizdataid", "=", bizDataId), new QFilter("tag", "=", tag)});
    }
}
