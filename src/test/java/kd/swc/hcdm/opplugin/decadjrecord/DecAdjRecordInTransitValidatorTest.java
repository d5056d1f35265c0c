/*
 * Checks that saving an adjustment record is refused while a stored apply bill with status B holds
 * an entry for the same adjustment file and employee. The message names the file only when the row
 * carries adjfilev. The first run keeps adjfilev, so its message starts with the file number. The
 * second run strips adjfilev, so its message starts with the employee.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.decadjrecord.DecAdjRecordTestData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class DecAdjRecordInTransitValidatorTest {

    @Test
    void refusesRecordsOfAFileInAnApplyBillInProgress() {
        DecAdjRecordTestData.store();
        // The bill entry pairs file 7001 with employee 2001, the same pair that record() writes,
        // so records 14011 and 14012 both match it.
        store("{\"hcdm_applybill\": [{\"id\": 14001, \"billno\": \"AB001\", \"billstatus\": \"B\","
            + " \"applybillent\": [{\"adjfile\": 7001, \"employee\": 2001}]}]}");

        OperationResult result = run("{\"entity\": \"hcdm_decadjrecord\", \"operation\": \"save\", \"rows\": ["
            + record(14011, 6001, "2024-03-01", "10000") + "]}");

        assertFalse(result.isSuccess());
        assertEquals("档案编号（F7001）: 张三（E2001） 在单据编号（AB001）员工定调薪申请单中已有正在进行中的定调薪。",
            result.getAllErrorOrValidateInfo().get(0).getMessage());

        result = run("{\"entity\": \"hcdm_decadjrecord\", \"operation\": \"save\", \"rows\": ["
            + record(14012, 6001, "2024-03-01", "10000").replace(" \"adjfilev\": 7001,", "") + "]}");
        assertEquals("张三（E2001） 在单据编号（AB001）员工定调薪申请单中已有正在进行中的定调薪。",
            result.getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
