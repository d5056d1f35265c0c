/*
 * Runs the application bill's save, draft, submit, unsubmit and workflow operations through the
 * shared run helper and checks results, messages and stored rows. storeReferences stores one set
 * of reference data for the whole class. Each test then stores its own bill with storeBill, runs
 * it with op or run, reads it back with stored, and counts rows it produced with rows. Each test
 * uses bill ids and file numbers that no other test uses, so tests can share the reference data
 * without seeing each other's bills.
 */
package kd.swc.hcdm.opplugin.applybill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;

class ApplyBillOpTest {

    /**
     * Runs once before every test in the class; JUnit 5 requires the method to be static under its
     * default per-method lifecycle.
     */
    @BeforeAll
    static void storeReferences() {
        StringBuilder files = new StringBuilder();
        StringBuilder employees = new StringBuilder();
        StringBuilder permitted = new StringBuilder();
        // Builds 17 employees and 17 file versions in one pass. For example, i = 12 gives file
        // 7012, number F12, employee 2012 and status "C", while i = 17 gives a version that ends
        // 2023-12-31 and is followed by version 7018 from 2024-01-01.
        for (int i = 1; i <= 17; i++) {
            employees.append(i == 1 ? "" : ",").append("{\"id\": ").append(2000 + i).append(", \"empnumber\": \"E")
                .append(2000 + i).append("\", \"name\": \"P").append(i).append("\"}");
            files.append(i == 1 ? "" : ",").append("{\"id\": ").append(7000 + i).append(", \"boid\": ").append(7000 + i)
                .append(", \"number\": \"F").append(i).append("\", \"employee\": ").append(2000 + i)
                .append(", \"bsed\": \"2020-01-01\", \"bsled\": \"").append(i == 17 ? "2023-12-31" : "2999-12-31")
                .append("\", \"status\": \"").append(i == 12 ? "C" : "A").append("\"}");
            // Ids 1 to 16 get a trailing comma and 17 gets none, so the list reads
            // 7001,…,7016,7018 with no comma at the end.
            permitted.append(i == 17 ? "7018" : (7000 + i) + ",");
        }
        // file 17's current version 7018 is permitted, its first version is not
        store("{\"hsbs_employee\": [" + employees + "],"
            + "\"perm_datarule\": [{\"id\": 6201, \"entitynumber\": \"hcdm_applybill\", \"propkey\": \"adjfilev\", \"dataids\": \""
            + permitted + "\"}],"
            + "\"hcdm_salaystructure\": [{\"id\": 8201, \"name\": \"SS\"}],"
            + "\"hcdm_stdscm\": [{\"id\": 8101, \"name\": \"SC\", \"entryentity\": [{\"standarditem\": 4001, \"salstructurent\": 8201,"
            + " \"appscope\": \"A\"}]}],"
            + "\"hsbs_salaryadjustrsn\": [{\"id\": 3001, \"name\": \"R\", \"attributiontype\": \"1\"}],"
            + "\"hsbs_standarditem\": [{\"id\": 4001, \"name\": \"Base\"}],"
            + "\"bd_currency\": [{\"id\": 5001, \"name\": \"CNY\"}, {\"id\": 5002, \"name\": \"USD\"}, {\"id\": 5003, \"name\": \"EUR\"}],"
            + "\"bd_exratetable\": [{\"id\": 5101, \"name\": \"T\"}],"
            + "\"bd_exrate\": [{\"id\": 5201, \"exctable\": 5101, \"orgcur\": 5002, \"cur\": 5001, \"excval\": 7.1, \"effdate\": \"2020-01-01\"}],"
            + "\"hsbs_calfrequency\": [{\"id\": 5301, \"name\": \"M\"}],"
            + "\"hcdm_salarystandard\": [{\"id\": 8001, \"name\": \"S\"}],"
            + "\"hcdm_adjconfirmtpl\": [{\"id\": 6101, \"name\": \"T\"}],"
            + "\"hcdm_adjapprscm\": [{\"id\": 6001, \"boid\": 6001, \"sourcevid\": 6002, \"apprtype\": \"1,2\"},"
            + "{\"id\": 6002, \"boid\": 6001, \"sourcevid\": 6002, \"apprtype\": \"1,2\"},"
            + "{\"id\": 6003, \"boid\": 6003, \"sourcevid\": 6003, \"apprtype\": \"1\"}],"
            + "\"hcdm_decadjrecord\": [{\"id\": 9001, \"adjfile\": 7013, \"standarditem\": 4001, \"startdate\": \"2024-06-01\"}],"
            + "\"hcdm_adjfileinfo\": [" + files + ", {\"id\": 7018, \"boid\": 7017, \"number\": \"F17\", \"employee\": 2017,"
            + " \"iscurrentversion\": true, \"bsed\": \"2024-01-01\", \"bsled\": \"2999-12-31\", \"status\": \"A\"}]}");
    }

    /** A bill with one entry per file; each entry's extra JSON is appended to the entry. */
    private static void storeBill(long id, String header, String... entries) {
        // Each entry string is a file number, a colon, then JSON text that starts with a comma; an
        // empty tail such as "3:" leaves the defaults only.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < entries.length; i++) {
            // The file number is the text before the first colon, so "17:, \"amount\": 3000"
            // selects file 17, employee 2017 and entry version 7017 by default.
            int file = Integer.parseInt(entries[i].substring(0, entries[i].indexOf(':')));
            // Entry ids are id * 10 + index, so bill 100's three entries get 1000, 1001 and 1002;
            // they stay distinct across bills while a bill has fewer than ten entries.
            rows.append(i == 0 ? "" : ",").append("{\"id\": ").append(id * 10 + i).append(", \"adjfile\": ")
                .append(7000 + file).append(", \"adjfilev\": ").append(7000 + file).append(", \"employee\": ")
                .append(2000 + file).append(", \"standarditem\": 4001, \"frequency\": 5301, \"currency\": 5001,"
                    + " \"stdcurrency\": 5001, \"startdate\": \"2024-01-01\", \"isinpermscope\": true,"
                    + " \"entsalaryadjscm\": 6001").append(entries[i].substring(entries[i].indexOf(':') + 1)).append('}');
        }
        // The header text is placed after the default header fields, which lets a test restate
        // billstatus, billname, salaryadjscm or isdraft.
        store("{\"hcdm_applybill\": [{\"id\": " + id + ", \"billno\": \"AB" + id + "\", \"billname\": \"B" + id
            + "\", \"billstatus\": \"A\", \"salaryadjrsn\": 3001, \"salaryadjscm\": 6001, \"decadjconfirmtpl\": 6101,"
            + " \"exctable\": 5101, \"exchangeratedate\": \"2024-01-01\"" + header + ", \"applybillent\": [" + rows + "]}]}");
    }

    /**
     * With a null option the request has no option key; otherwise the option text is inserted as
     * raw JSON, e.g. {"interactionconfirmresult": "true"}.
     */
    private static OperationResult op(String operation, long id, String option) {
        return run("{\"entity\": \"hcdm_applybill\", \"operation\": \"" + operation + "\", \"ids\": [" + id + "]"
            + (option == null ? "" : ", \"option\": " + option) + "}");
    }

    /**
     * Joins every error or validation message with newlines, for contains checks and as the
     * failure text of assertions.
     */
    private static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage())
            .collect(Collectors.joining("\n"));
    }

    /**
     * Loads every row of the entity and keeps those whose long field equals value; this is how
     * tests count rows the operations derived.
     */
    private static DynamicObject[] rows(String entity, String field, long value) {
        return Arrays.stream(DB.loadAll(EntityMetadataCache.getDataEntityType(entity)))
            .filter(row -> row.getLong(field) == value).toArray(DynamicObject[]::new);
    }

    @Test
    void saveMarksEntriesValidAndCountsPersons() {
        // an entry with its scheme version and structure, and one whose file version alone is permitted
        storeBill(100, "", "1:, \"amount\": 1000, \"stdscmv\": 8101, \"salarystructure\": 8201", "2:, \"amount\": 2000",
            "17:, \"amount\": 3000, \"adjfilev\": 7018");
        OperationResult result = op("save", 100, null);
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject bill = stored("hcdm_applybill", 100);
        // Three entries for employees 2001, 2002 and 2017 give three persons.
        assertEquals(3, bill.getInt("totalperson"));
        assertFalse(bill.getBoolean("isdraft"));
        assertTrue(bill.getDynamicObjectCollection("applybillent").stream().allMatch(e -> e.getBoolean("isvalidate")));
    }

    @Test
    void saveRefusesMissingAmountMissingRateAndAuditedFile() {
        // File 3's entry has no amount.
        storeBill(110, "", "3:");
        OperationResult result = op("save", 110, null);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("金额"), messages(result));

        // The entry is in EUR (5003) and its standard is in CNY, but table 5101 holds only a
        // USD-to-CNY rate of 7.1.
        storeBill(111, "", "4:, \"amount\": 100, \"currency\": 5003");
        result = op("save", 111, null);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("EUR"), messages(result));

        // File 12's only version has status "C"; exactly one message is expected, so no other
        // check may fire on this entry.
        storeBill(112, "", "12:, \"amount\": 100");
        result = op("save", 112, null);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size(), messages(result));
        assertTrue(messages(result).contains("许可"), messages(result));
    }

    @Test
    void saveOverWeakStandardAsksAndSavesOnceAnswered() {
        // Amount 1200 is above intervalmax 1100; salarypercent 1.2 equals 1200 / 1000 and
        // salaryseeprate 1.3333 equals (1200 − 800) / (1100 − 800) = 400 / 300.
        storeBill(170, "", "11:, \"amount\": 1200, \"salarystdv\": 8001, \"graderankrange\": \"1-3\","
            + " \"intervalmin\": 800, \"stdmiddlevalue\": 1000, \"intervalmax\": 1100, \"salarypercent\": 1.2,"
            + " \"salaryseeprate\": 1.3333, \"overstandardtype\": \"2\", \"excesscontrol\": \"1\"");
        OperationResult result = op("save", 170, null);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("超标准"), result.getMessage());
        // Sending the same save again with the confirmation option answers the prompt, and the
        // bill is then saved as a non-draft.
        result = op("save", 170, "{\"interactionconfirmresult\": \"true\"}");
        assertTrue(result.isSuccess(), messages(result));
        assertFalse(stored("hcdm_applybill", 170).getBoolean("isdraft"));
    }

    @Test
    void saveRefusesEarlyStartDateAndFileInTransitOfEveryBill() {
        // File 13 already has a decided adjustment starting 2024-06-01, later than this entry's
        // 2024-01-01 start.
        storeBill(180, "", "13:, \"amount\": 100");
        OperationResult result = op("save", 180, null);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("2024-06-01"), messages(result));

        // Bill 192 is already submitted with file 14. Bill 191 saves file 14 again, and bill 190
        // has no entries. The error must be tied to 191 and name AB192.
        storeBill(192, ", \"billstatus\": \"B\"", "14:, \"amount\": 100");
        storeBill(191, "", "14:, \"amount\": 100");
        store("{\"hcdm_applybill\": [{\"id\": 190, \"billno\": \"AB190\", \"billname\": \"B190\", \"billstatus\": \"A\"}]}");
        result = run("{\"entity\": \"hcdm_applybill\", \"operation\": \"save\", \"ids\": [190, 191]}");
        assertTrue(result.getAllErrorOrValidateInfo().stream()
            .anyMatch(info -> Long.valueOf(191).equals(info.getPkValue()) && info.getMessage().contains("AB192")),
            messages(result));
    }

    @Test
    void submitRefusesDraftsTakenNamesAndOtherApprovalTypes() {
        // The header marks the bill as a draft.
        storeBill(200, ", \"isdraft\": true", "15:, \"amount\": 100");
        assertTrue(messages(op("submit", 200, null)).contains("草稿"));
        // Bill 201 reuses bill 200's name.
        storeBill(201, ", \"billname\": \"B200\"", "16:, \"amount\": 100");
        assertTrue(messages(op("submit", 201, null)).contains("B200"));
        // Scheme 6003 lists only approval type "1", while scheme 6001, which submiteffect accepts
        // for bill 160, lists "1,2"; the refused bill keeps status A.
        storeBill(202, ", \"billname\": \"B202\", \"salaryadjscm\": 6003", "16:, \"amount\": 100");
        assertTrue(messages(op("submiteffect", 202, null)).contains("AB202"));
        assertEquals("A", stored("hcdm_applybill", 202).getString("billstatus"));
    }

    @Test
    void saveDraftKeepsBillAsDraft() {
        // No amount, yet savedraft succeeds, where save refused bill 110 for the same gap.
        storeBill(120, "", "5:");
        OperationResult result = op("savedraft", 120, null);
        assertTrue(result.isSuccess(), messages(result));
        assertTrue(stored("hcdm_applybill", 120).getBoolean("isdraft"));
        assertEquals(1, stored("hcdm_applybill", 120).getInt("totalperson"));
    }

    @Test
    void submitAndUnsubmitMoveTheStatus() {
        storeBill(130, "", "6:, \"amount\": 100");
        assertTrue(op("submit", 130, null).isSuccess());
        assertEquals("B", stored("hcdm_applybill", 130).getString("billstatus"));
        // A second submit of a bill already in status B fails, and a second unsubmit later fails
        // too, leaving status A.
        assertFalse(op("submit", 130, null).isSuccess());
        assertTrue(op("unsubmit", 130, null).isSuccess());
        assertEquals("A", stored("hcdm_applybill", 130).getString("billstatus"));
        assertFalse(op("unsubmit", 130, null).isSuccess());
        assertEquals("A", stored("hcdm_applybill", 130).getString("billstatus"));
    }

    @Test
    void approvalPassCreatesSyncRecordsAndConfirmations() {
        // Two entries, files 7 and 8, on a bill already submitted.
        storeBill(140, ", \"billstatus\": \"B\"", "7:, \"amount\": 100", "8:, \"amount\": 100");
        OperationResult result = op("wfauditpass", 140, null);
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject bill = stored("hcdm_applybill", 140);
        assertEquals("C", bill.getString("billstatus"));
        assertNotNull(bill.getDate("auditdate"));
        // 6002 is the sourcevid of scheme 6001, so approval moves the bill onto that version.
        assertEquals(6002L, bill.getLong("salaryadjscm.id"));
        // One sync record and one confirmation for each of the two entries.
        assertEquals(2, rows("hcdm_appbillsyncrecord", "billid", 140).length);
        assertEquals(2, rows("hcdm_decadjconfirm", "bizbillid", 140).length);

        // the same push again is a duplicate
        result = run("{\"entity\": \"hcdm_appbillsyncrecord\", \"operation\": \"save\", \"rows\": [{\"billid\": 140,"
            + " \"billno\": \"AB140\", \"adjfile\": 7007, \"standarditem\": 4001, \"syncstatus\": \"1\"}]}");
        // Bill 140, file 7007 and item 4001 match a record the approval already wrote, so this
        // save is refused and the message names the bill number.
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("AB140"), messages(result));
    }

    @Test
    void submitEffectPassesAtOnce() {
        storeBill(160, "", "9:, \"amount\": 100");
        OperationResult result = op("submiteffect", 160, null);
        assertTrue(result.isSuccess(), messages(result));
        // The bill goes from A to C in one operation and writes a sync record for its single
        // entry.
        assertEquals("C", stored("hcdm_applybill", 160).getString("billstatus"));
        assertEquals(1, rows("hcdm_appbillsyncrecord", "billid", 160).length);
    }

    @Test
    void approvalNotPassAndRejectSetTheirStatus() {
        storeBill(150, ", \"billstatus\": \"B\"", "10:, \"amount\": 100");
        // As with approval, not passing moves the bill onto scheme version 6002.
        assertTrue(op("wfauditnotpass", 150, null).isSuccess());
        assertEquals(6002L, stored("hcdm_applybill", 150).getLong("salaryadjscm.id"));
        // The donothing_ operations set only the status: E after not passing, G after rejecting
        // back to submit.
        assertTrue(op("donothing_wfauditnotpass", 150, null).isSuccess());
        assertEquals("E", stored("hcdm_applybill", 150).getString("billstatus"));
        assertTrue(op("donothing_wfrejecttosubmit", 150, null).isSuccess());
        assertEquals("G", stored("hcdm_applybill", 150).getString("billstatus"));
    }
}
