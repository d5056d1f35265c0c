/*
 * Builds the JSON rows that the candidate bill tests store through OperationTestSupport.store.
 * storeBase writes the shared reference data, and storeEmployee adds the employee-side rows a
 * synced file needs. bill returns one bill object as text, which callers wrap in their own store
 * or save request. The ids are fixed so that bill can point at them: candidate 1 maps to 11,
 * onboarding 21 and activity 51, and candidate 2 to 12, 22 and 52.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.store;

/**
 * Rows the candidate jobs read: org, country, salary structure and scheme, two candidates with their
 * onboarding rows, set-salary activities and activity instances.
 */
public final class CandidateTestData {

    /**
     * Only the static helpers are used, so no instance is made.
     */
    private CandidateTestData() {
    }

    /**
     * Writes all the base rows with one store call. Each onboarding row built by onBrd carries one
     * salary line for item 5. Each set-salary activity (51, 52) links an activity base (41, 42)
     * whose activity instance (31, 32) has taskstatus 1, and names its candidate in entryentity.
     * Scheme 4 lists structure 3, the structure every bill uses.
     */
    public static void storeBase() {
        store("{\"bos_org\": [{\"id\": 1, \"name\": \"总部\"}], \"bd_country\": [{\"id\": 2, \"name\": \"中国\"}],"
            + "\"hcdm_salaystructure\": [{\"id\": 3, \"name\": \"结构\", \"country\": 2, \"createorg\": 1, \"status\": \"C\"}],"
            + "\"hcdm_stdscm\": [{\"id\": 4, \"name\": \"体系\", \"country\": 2, \"status\": \"C\", \"enable\": \"1\","
            + " \"firstbsed\": \"2020-01-01\", \"salaystructure\": [3]}],"
            + "\"hsbs_standarditem\": [{\"id\": 5, \"name\": \"基本工资\"}, {\"id\": 9, \"name\": \"岗位津贴\"}],"
            + "\"hsbs_calfrequency\": [{\"id\": 6, \"name\": \"月\"}], \"bd_currency\": [{\"id\": 7, \"name\": \"人民币\"}],"
            + "\"hsbs_salaryadjustrsn\": [{\"id\": 8, \"name\": \"入职定薪\"}],"
            + "\"hcdm_candidate\": [{\"id\": 11, \"number\": \"C001\", \"name\": \"王一\"},"
            + " {\"id\": 12, \"number\": \"C002\", \"name\": \"赵二\"}],"
            + "\"obd_onbrdinfo\": [" + onBrd(21, 11, "王一", "E001") + ", " + onBrd(22, 12, "赵二", "E002") + "],"
            + "\"hrcs_activityins\": [{\"id\": 31, \"taskstatus\": \"1\"}, {\"id\": 32, \"taskstatus\": \"1\"}],"
            + "\"hcdm_activitybase\": [{\"id\": 41, \"number\": \"ACT1\", \"activitystatus\": \"00\", \"activityins\": 31},"
            + " {\"id\": 42, \"number\": \"ACT2\", \"activitystatus\": \"00\", \"activityins\": 32}],"
            + "\"hcdm_candsetsalact\": [{\"id\": 51, \"activitybase\": 41, \"onbrdinfoid\": 21, \"iscandsetsal\": true,"
            + " \"entryentity\": [{\"candidate\": 11}]},"
            + " {\"id\": 52, \"activitybase\": 42, \"onbrdinfoid\": 22, \"iscandsetsal\": true,"
            + " \"entryentity\": [{\"candidate\": 12}]}]}");
    }

    /** Employee E001 of candidate 1 with an assignment and employment record, and what a synced file's save needs. */
    public static void storeEmployee() {
        // Relation 62 ties employee 61 to assignment 63 from 2024-03-01, the same date as the
        // onboarding entry date and the bills' effective date. The config and code rule rows are
        // keyed to hcdm_adjfileinfo, the entity of the synced file.
        store("{\"hsbs_employee\": [{\"id\": 61, \"empnumber\": \"E001\", \"name\": \"王一\"}],"
            + "\"hrpi_assignment\": [{\"id\": 63, \"employee\": 61}],"
            + "\"hsbs_empposorgrel\": [{\"id\": 62, \"employee\": 61, \"assignment\": 63, \"startdate\": \"2024-03-01\"}],"
            + "\"hbss_empgroup\": [{\"id\": 1019, \"name\": \"正式员工\", \"appnumber\": \"hcdm\"}],"
            + "\"hbp_basedataconfig\": [{\"id\": 64, \"entity\": \"hcdm_adjfileinfo\", \"audit\": true}],"
            + "\"bos_coderule\": [{\"id\": 65, \"entity\": \"hcdm_adjfileinfo\", \"prefix\": \"F\", \"seriallength\": 3, \"lastserial\": 0}]}");
    }

    /**
     * Returns one onboarding row. Its billno is OB followed by the id, so onBrd(21, 11, ...) gives
     * OB21. Every row enters on 2024-03-01 in org 1 and country 2, with one salary line of amount
     * 8000.
     */
    private static String onBrd(long id, long candidate, String name, String empNumber) {
        return "{\"id\": " + id + ", \"billno\": \"OB" + id + "\", \"candidate\": " + candidate + ", \"name\": \"" + name
            + "\", \"empnumber\": \"" + empNumber + "\", \"ba_e_entrydate\": \"2024-03-01\", \"enrollstatus\": \"1\","
            + " \"org\": 1, \"country\": 2, \"salaryentry\": [{\"standarditem\": 5, \"frequency\": 6, \"currency\": 7,"
            + " \"amount\": 8000}]}";
    }

    /**
     * A bill of candidate 1 (11, onboarding 21, activity 51) or 2 (12, 22, 52) with one salary line; extra holds
     * more fields, each followed by a comma.
     */
    public static String bill(long id, int who, String status, String extra) {
        // Ids are made by writing the digit who after a fixed leading digit, so who must be 1 or
        // 2. For example, who 2 gives candidate 12, onbrdinfo 22, candsetsalact 52 and empnumber
        // E002, while who 12 would give candidate 112. Any who other than 1 takes the second name.
        // extra is inserted as is before entryentity: an empty string adds nothing, and a
        // non-empty one must end with a comma.
        return "{\"id\": " + id + ", \"billno\": \"CB" + id + "\", \"billstatus\": \"" + status + "\","
            + " \"isdraft\": false, \"org\": 1, \"country\": 2, \"salaryadjrsn\": 8, \"salarystructure\": 3,"
            + " \"stdscm\": 4, \"deceffectdate\": \"2024-03-01\", \"candidate\": 1" + who + ", \"onbrdinfo\": 2" + who
            + ", \"empname\": \"" + (who == 1 ? "王一" : "赵二") + "\", \"empnumber\": \"E00" + who + "\","
            + " \"entrydate\": \"2024-03-01\", \"candsetsalact\": 5" + who + ", " + extra
            + " \"entryentity\": [{\"standarditem\": 5, \"frequency\": 6, \"currency\": 7, \"amount\": 8000,"
            + " \"startdate\": \"2024-03-01\", \"matchtype\": \"3\"}]}";
    }
}
