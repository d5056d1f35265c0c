/*
 * Checks abandon over four files with different statuses. File 11 is already in file status E and
 * is refused. File 14 is listed on apply bill SQ001 and is refused with that bill number and the
 * employee's name. Files 12 and 13 move to E and lose their hcdm_decadjrecord rows. Record 53
 * belongs to the refused file 11 and survives, which shows that records are removed only for files
 * that were actually abandoned.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class SalaryAdjFileAbandonOpTest {

    @Test
    void abandonRefusesAbandonedOrReferencedFilesAndDeletesTheOthersRecords() {
        AdjFileTestData.storeBase();
        // Status and file status pairs are 11 C/E, 12 C/C, 13 A/A and 14 C/C. Bill 71 references
        // file 14 through its applybillent entry.
        store("{\"hcdm_adjfileinfo\": [" + AdjFileTestData.storedFile(11, "TXDA0001", "C", "E", AdjFileTestData.FILE_1001)
            + "," + AdjFileTestData.storedFile(12, "TXDA0002", "C", "C", AdjFileTestData.FILE_1002)
            + "," + AdjFileTestData.storedFile(13, "TXDA0003", "A", "A", AdjFileTestData.FILE_1002)
            + "," + AdjFileTestData.storedFile(14, "TXDA0004", "C", "C", AdjFileTestData.FILE_1002) + "],"
            + "\"hcdm_applybill\": [{\"id\": 71, \"billno\": \"SQ001\", \"billstatus\": \"B\","
            + " \"applybillent\": [{\"adjfile\": 14}]}],"
            + "\"hcdm_decadjrecord\": [{\"id\": 51, \"adjfile\": 12}, {\"id\": 52, \"adjfile\": 13}, {\"id\": 53, \"adjfile\": 11}]}");

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"abandon\", \"ids\": [11, 12, 13, 14]}");

        assertFalse(result.isSuccess());
        // Messages come in row order, file 11 first. File 13 is in status A and still gets no
        // message, so abandon does not require an audited file.
        assertEquals(Arrays.asList("档案编号(TXDA0001)：只有未废弃的数据允许废弃。",
            "档案编号(TXDA0004)：李四（E002）已被定调薪申请单SQ001引用，无法终止。"), result.getAllErrorOrValidateInfo()
            .stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
        assertEquals("C", stored("hcdm_adjfileinfo", 14).getString("filestatus"));
        assertEquals("E", stored("hcdm_adjfileinfo", 12).getString("filestatus"));
        assertEquals("E", stored("hcdm_adjfileinfo", 13).getString("filestatus"));
        assertNull(stored("hcdm_decadjrecord", 51));
        assertNull(stored("hcdm_decadjrecord", 52));
        // adjfile.id reads the id of the referenced file, here still 11.
        assertEquals(11L, stored("hcdm_decadjrecord", 53).getLong("adjfile.id"));
    }
}
