package kd.swc.hcdm.opplugin.decadjtemp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.swc.hcdm.opplugin.OperationTestSupport;

/**
 * The salary scheme, standard table and items the template tests share, and a template row builder.
 */
final class DecAdjTempTestData {

    private DecAdjTempTestData() {
    }

    static void storeStandard() throws IOException {
        try (InputStream in = DecAdjTempTestData.class.getResourceAsStream("/decadjtemp/standard.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            OperationTestSupport.store(scanner.useDelimiter("\\A").next());
        }
    }

    /** A template row on scheme 5001 whose entries are given as JSON, with single quotes. */
    static String template(long id, String header, String entries) {
        return ("{'id': " + id + ", 'salarystructure': 4001, 'stdscm': 5001, 'bussinessid': 'B" + id + "', "
            + "'billbsed': '2025-01-01', 'billcountry': 3001, 'org': 3101" + header + ", 'adjentry': [" + entries + "]}")
            .replace('\'', '"');
    }

    /** An entry of item 7001 or 7002 on standard table 6001 with its amount, control and over-standard type. */
    static String entry(long itemId, String more) {
        return "{'standarditem': " + itemId + ", 'stdscmv': 5001, 'salarystdv': 6001, 'matchtype': '3', "
            + "'amount': 8000, 'startdate': '2025-01-01', 'excesscontrol': '1'" + more + "}";
    }

    static String step(String entity, String rows, String option) {
        return ("{'entity': '" + entity + "', 'operation': 'save', 'rows': [" + rows + "]"
            + (option == null ? "" : ", 'option': " + option) + "}").replace('\'', '"');
    }
}
