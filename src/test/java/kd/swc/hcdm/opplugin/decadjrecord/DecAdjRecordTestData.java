package kd.swc.hcdm.opplugin.decadjrecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import kd.swc.hcdm.opplugin.OperationTestSupport;

/**
 * Stores the shared data of the adjustment record tests: one employee with an adjustment file on a
 * salary scheme with two standard items, a second employee without a file, a salary file and a
 * calculation task.
 */
final class DecAdjRecordTestData {

    private DecAdjRecordTestData() {
    }

    static void store() {
        try (InputStream in = DecAdjRecordTestData.class.getResourceAsStream("/decadjrecord/data.json")) {
            OperationTestSupport.store(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One record row of employee 2001 on file 7001. */
    static String record(long id, long item, String startDate, String amount) {
        return "{\"id\": " + id + ", \"employee\": 2001, \"assignment\": 3001, \"adjfile\": 7001, \"adjfilev\": 7001,"
            + " \"standarditem\": " + item + ", \"startdate\": \"" + startDate + "\", \"amount\": " + amount
            + ", \"currency\": 1, \"salaryadjustrsn\": 1070}";
    }
}
