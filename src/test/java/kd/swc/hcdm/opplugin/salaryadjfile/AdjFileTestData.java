package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.store;

/**
 * Rows the adjustment file jobs read: code rule, audit setting, two employees with their
 * assignments and employment relations, an employee group, a salary structure and its scheme.
 */
final class AdjFileTestData {

    /** Fields of a file of employee 1001 (assignment 2001, relation 3001), before id, status and dates. */
    static final String FILE_1001 = "\"employee\": 1001, \"empposorgrel\": 3001, \"assignment\": 2001, \"adminorg\": 301,"
        + " \"position\": 401, \"job\": 501, " + common();

    static final String FILE_1002 = "\"employee\": 1002, \"empposorgrel\": 3002, \"assignment\": 2002, \"adminorg\": 301,"
        + " \"position\": 402, \"job\": 502, " + common();

    private AdjFileTestData() {
    }

    private static String common() {
        return "\"empgroup\": 1019, \"org\": 100, \"country\": 1, \"salarystructure\": 601, \"stdscm\": 701";
    }

    static void storeBase() {
        store("{\"bos_coderule\": [{\"id\": 1, \"entity\": \"hcdm_adjfileinfo\", \"prefix\": \"TXDA\", \"seriallength\": 4,"
            + " \"lastserial\": 0}],"
            + "\"hbp_basedataconfig\": [{\"id\": 2, \"entity\": \"hcdm_adjfileinfo\", \"audit\": true}],"
            + "\"hbss_empgroup\": [{\"id\": 1019, \"name\": \"正式员工\", \"appnumber\": \"hcdm\"}],"
            + "\"haos_adminorghr\": [{\"id\": 301, \"name\": \"研发部\"}],"
            + "\"hsbs_employee\": [{\"id\": 1001, \"name\": \"张三\", \"empnumber\": \"E001\"},"
            + " {\"id\": 1002, \"name\": \"李四\", \"empnumber\": \"E002\"}],"
            + "\"hrpi_assignment\": [{\"id\": 2001, \"number\": \"A001\", \"employee\": 1001},"
            + " {\"id\": 2002, \"number\": \"A002\", \"employee\": 1002}],"
            + "\"hsbs_empposorgrel\": [{\"id\": 3001, \"number\": \"R001\", \"employee\": 1001, \"assignment\": 2001,"
            + " \"adminorg\": 301, \"position\": 401, \"job\": 501, \"isdeleted\": false, \"startdate\": \"2020-01-01\"},"
            + " {\"id\": 3002, \"number\": \"R002\", \"employee\": 1002, \"assignment\": 2002, \"adminorg\": 301,"
            + " \"position\": 402, \"job\": 502, \"isdeleted\": false, \"startdate\": \"2020-01-01\"}],"
            + "\"hcdm_salaystructure\": [{\"id\": 601, \"name\": \"标准结构\", \"country\": 1}],"
            + "\"hcdm_stdscm\": [{\"id\": 701, \"name\": \"标准体系\", \"country\": 1, \"firstbsed\": \"2020-01-01\","
            + " \"salaystructure\": [601]}]}");
    }

    /** A stored current version of a file: its own boid, the given number and both statuses. */
    static String storedFile(long id, String number, String status, String fileStatus, String fields) {
        return "{\"id\": " + id + ", \"boid\": " + id + ", \"iscurrentversion\": true, \"number\": \"" + number
            + "\", \"status\": \"" + status + "\", \"filestatus\": \"" + fileStatus + "\", \"bsed\": \"2024-01-01\", "
            + fields + "}";
    }
}
