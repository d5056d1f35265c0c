/*
 * Stand-in for a base module's licence helper, written from its callers in this project. The
 * licence count is not available here, so the check always answers "forbidden".
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

public class SWCCertCommonHelper {

    public static Map<String, String> verifyCertCount(String appId, String entity) {
        Map<String, String> result = new HashMap<>(2);
        result.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        result.put("message", "The licence count is not available.");
        return result;
    }
}
