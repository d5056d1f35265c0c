package kd.swc.hcdm.opplugin.decadjtemp;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.decadjtemp.DecAdjTempTestData.entry;
import static kd.swc.hcdm.opplugin.decadjtemp.DecAdjTempTestData.step;
import static kd.swc.hcdm.opplugin.decadjtemp.DecAdjTempTestData.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class DecAdjTempTransferSaveOpTest {

    private static final String TRANSFER = "hcdm_decadjtemp_transfer";

    @BeforeAll
    static void storeStandard() throws IOException {
        DecAdjTempTestData.storeStandard();
    }

    @Test
    void templateUsingTheFileIsStoppedByTheLicenceCheck() {
        // A row without an employee names no person; the row with one still fails the check.
        OperationResult result = run(step(TRANSFER, template(44001, ", 'isuseadjfile': true",
            entry(7002, "") + ", " + entry(7001, ", 'employee': 2001, 'assignment': 9001")), null));

        assertFalse(result.isSuccess());
        assertEquals("人员许可校验未通过，请联系管理员分配许可。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored(TRANSFER, 44001));
    }

    @Test
    void prePushRefusesAFileNotSavedOrAuditedAndAPeriodOverlappingAnotherFile() {
        store(("{'hcdm_adjfileinfo': [{'id': 8001, 'number': 'ADJ-0001', 'filestatus': 'E', 'assignment': 9001,"
            + " 'country': 3001, 'org': 3101, 'bsed': '2020-01-01'}, {'id': 8002, 'number': 'ADJ-0002',"
            + " 'filestatus': 'C', 'assignment': 9002, 'country': 3001, 'org': 3102, 'bsed': '2020-01-01'}],"
            + " 'bos_org': [{'id': 3102, 'name': '华南薪酬组织'}],"
            + " 'hrcs_bizrule': [{'id': 8101, 'bizrulelibrary': 2327540291420056576, 'enable': '1'}]}").replace('\'', '"'));

        OperationResult sameKey = run(step(TRANSFER, template(44002, ", 'isuseadjfile': true",
            entry(7001, ", 'assignment': 9001")), null));
        assertFalse(sameKey.isSuccess());
        assertEquals("该人员已存在薪酬管理组织为华东薪酬组织与薪酬管理属地中国的档案ADJ-0001，且档案状态为已提交，"
            + "只能对档案状态为暂存、已审核的档案进行操作。", sameKey.getAllErrorOrValidateInfo().get(0).getMessage());

        OperationResult overlap = run(step(TRANSFER, template(44003, ", 'isuseadjfile': true",
            entry(7001, ", 'assignment': 9002")), null));
        assertFalse(overlap.isSuccess());
        assertEquals("该人员已存在薪酬管理组织为华南薪酬组织与薪酬管理属地中国的档案ADJ-0002，无法重复新增档案。",
            overlap.getAllErrorOrValidateInfo().get(0).getMessage());

        assertTrue(run(step(TRANSFER, template(44004, ", 'isuseadjfile': true",
            entry(7001, ", 'assignment': 9003")), null)).isSuccess());
    }
}
