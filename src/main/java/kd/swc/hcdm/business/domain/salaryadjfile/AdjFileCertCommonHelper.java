/*
 * Checks and recalculates the personnel licence use of adjustment files. Employee ids are first
 * mapped to global person ids through the employee entity, and the licence calls in
 * SWCCertCommonHelper work on those global ids. File checks then map each file's employee back
 * through the same result to decide which files failed. All methods are static and share only
 * constants.
 */
package kd.swc.hcdm.business.domain.salaryadjfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.GlobalPersonResult;
import kd.swc.hcdm.common.enums.AdjFileCertSceneEnum;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案的人员许可校验与重算
 */
public class AdjFileCertCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(AdjFileCertCommonHelper.class);

    private static final String APP_ID = "hcdm";

    /**
     * ENTITY is both the file entity queried for employees and the entity whose licence count is
     * checked.
     */
    private static final String ENTITY = "hcdm_adjfileinfo";

    /**
     * 重算人员的许可占用
     */
    public static void calPersonCertByEmployeeId(List<Long> employeeIds) {
        // Null or empty input returns before any query or recalculation.
        if (employeeIds == null || employeeIds.isEmpty()) {
            return;
        }
        GlobalPersonResult result = getGlobalPersonResult(employeeIds);
        Set<Long> granted = SWCCertCommonHelper.recalculatePersonCert(APP_ID, result.getGlobalPersonIds());
        LOGGER.info("AdjFileCertCommonHelper.calPersonCertByEmployeeId persons: {}, granted: {}",
            result.getGlobalPersonIds(), granted);
    }

    /**
     * 人员对应的全局人员，未关联全局人员的以人员自身为准
     */
    public static GlobalPersonResult getGlobalPersonResult(List<Long> employeeIds) {
        Map<Long, Long> personByEmployee = new HashMap<>(employeeIds.size());
        QFilter filter = new QFilter("id", "in", new HashSet<>(employeeIds));
        for (DynamicObject employee : new SWCDataServiceHelper("hsbs_employee")
            .queryOriginalArray("id,person", new QFilter[] {filter})) {
            personByEmployee.put(employee.getLong("id"), employee.getLong("person"));
        }
        GlobalPersonResult result = new GlobalPersonResult();
        for (Long employeeId : employeeIds) {
            Long personId = personByEmployee.get(employeeId);
            // An employee with no stored person, or with person 0, maps to its own id: employee 5
            // with person 0 gives 5 -> 5, and employee 6 with person 900 gives 6 -> 900. Every
            // input id gets an entry, and GlobalPersonResult keeps each global id only once.
            result.put(employeeId, personId == null || personId == 0L ? employeeId : personId);
        }
        return result;
    }

    /**
     * 校验全局人员的许可
     */
    public static Map<String, Object> verifyCertByGlobalPersonIds(List<Long> globalPersonIds) {
        // failList is returned as given, and the count check only feeds the warning placed in msg.
        Set<Long> failList = SWCCertCommonHelper.verifyPersonCert(APP_ID, globalPersonIds);
        Map<String, String> countResult = SWCCertCommonHelper.verifyCertCount(APP_ID, ENTITY);
        Map<String, String> msg = new HashMap<>(4);
        // showMessage is the text "true" or "false", and it is "true" only when the count check
        // returned a message.
        msg.put("showMessage", String.valueOf(countResult.get("message") != null));
        msg.put("message", countResult.get("message"));
        msg.put("showMessageType", "warning");
        msg.put("infoType", countResult.get("infoType"));
        Map<String, Object> result = new HashMap<>(4);
        result.put("failList", failList);
        // message is the fixed personnel failure text, and it is set whether or not failList is
        // empty.
        result.put("message", ResManager.loadKDString("人员许可校验未通过，请联系管理员分配许可。",
            "AdjFileCertCommonHelper_0", "swc-hcdm-business"));
        result.put("msg", msg);
        return result;
    }

    /**
     * 校验档案人员的许可
     *
     * @return key为未通过的档案id，value为提示
     */
    public static Map<Long, String> verifyExistFileWithMsgMap(List<Long> adjFileBoIds, AdjFileCertSceneEnum scene) {
        Map<Long, String> result = new HashMap<>(16);
        // Null or empty ids give an empty map without any query.
        if (adjFileBoIds == null || adjFileBoIds.isEmpty()) {
            return result;
        }
        DynamicObject[] files = new SWCDataServiceHelper(ENTITY).queryOriginalArray("id,number,employee",
            new QFilter[] {new QFilter("id", "in", new HashSet<>(adjFileBoIds))});
        List<Long> employeeIds = new ArrayList<>(files.length);
        for (DynamicObject file : files) {
            employeeIds.add(file.getLong("employee"));
        }
        GlobalPersonResult persons = getGlobalPersonResult(employeeIds);
        Set<Long> failList = SWCCertCommonHelper.verifyPersonCert(APP_ID, persons.getGlobalPersonIds());
        String msgTpl = ResManager.loadKDString("档案编号（{0}）：人员许可校验未通过，请联系管理员分配许可。",
            "AdjFileCertCommonHelper_1", "swc-hcdm-business");
        for (DynamicObject file : files) {
            // Files are matched back through personIndexMap by their employee id, so one failed
            // global person marks every file whose employee maps to it.
            if (failList.contains(persons.getPersonIndexMap().get(file.getLong("employee")))) {
                // For file number A001, the message is the template with {0} replaced by A001.
                result.put(file.getLong("id"), MessageFormat.format(msgTpl, file.getString("number")));
            }
        }
        LOGGER.info("AdjFileCertCommonHelper.verifyExistFileWithMsgMap scene: {}, failed: {}", scene, result.keySet());
        return result;
    }
}
