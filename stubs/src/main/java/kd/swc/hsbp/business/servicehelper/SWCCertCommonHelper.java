/*
 * Stand-in for a base module's licence helper, written from its callers in this project. The
 * licence service is not available here, so every check refuses: the licence count answers
 * "forbidden", every person fails the person check, and recomputing a person's licence use grants
 * nothing.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

public class SWCCertCommonHelper {

    public static Map<String, String> verifyCertCount(String appId, String entity) {
        Map<String, String> result = new HashMap<>(2);
        result.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        result.put("message", "The licence count is not available.");
        return result;
    }

    /** The persons that fail the licence check: all of them. */
    public static Set<Long> verifyPersonCert(String appId, Collection<Long> personIds) {
        return new HashSet<>(personIds);
    }

    /** The persons granted a licence by the recomputation: none. */
    public static Set<Long> recalculatePersonCert(String appId, Collection<Long> personIds) {
        return new HashSet<>();
    }
}
