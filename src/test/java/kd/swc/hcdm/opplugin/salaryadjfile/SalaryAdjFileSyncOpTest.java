/*
 * Runs save4sync on three rows that give only employee, admin org and, at most, a position or a
 * relation. Row one gives position 401 and no relation. Row two gives relation 3002. Row three
 * gives neither a position nor a relation and is refused. The two saved files are expected to
 * carry a relation and an assignment, with 3001 and 2001 filled in for employee 1001 although row
 * one names neither.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class SalaryAdjFileSyncOpTest {

    @Test
    void syncSavesTwoFilesAndReportsTheThird() {
        AdjFileTestData.storeBase();
        // Shared date, org, country, structure and scheme fields, so the rows differ only in what
        // they say about the person's post.
        String common = "\"bsed\": \"2024-01-01\", \"org\": 100, \"country\": 1, \"salarystructure\": 601, \"stdscm\": 701";

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"save4sync\", \"rows\": ["
            + "{\"employee\": 1001, \"adminorg\": 301, \"position\": 401, " + common + "},"
            + "{\"employee\": 1002, \"empposorgrel\": 3002, \"adminorg\": 301, " + common + "},"
            + "{\"employee\": 1002, \"adminorg\": 301, " + common + "}]}");

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("岗位或职位未填写，需填写其中一个。"), result.getAllErrorOrValidateInfo().stream()
            .map(IOperateInfo::getMessage).collect(Collectors.toList()));
        // An empty filter array returns every stored file.
        DynamicObject[] stored = new SWCDataServiceHelper("hcdm_adjfileinfo").query("id", new QFilter[0]);
        // Stored ids equal the success ids, so the refused third row leaves no file behind while
        // the other two stay saved.
        assertEquals(Arrays.stream(stored).map(DynamicObject::getPkValue).collect(Collectors.toList()),
            result.getSuccessPkIds());
        String files = Arrays.stream(stored)
            .map(file -> file.getString("number") + ":" + file.getLong("empposorgrel.id") + ":"
                + file.getLong("assignment.id") + ":" + file.getString("filestatus"))
            .collect(Collectors.joining(","));
        // The saved files take numbers 0001 and 0002 in row order, so the refused row uses up no
        // serial number.
        assertEquals("TXDA0001:3001:2001:A,TXDA0002:3002:2002:A", files);
    }
}
