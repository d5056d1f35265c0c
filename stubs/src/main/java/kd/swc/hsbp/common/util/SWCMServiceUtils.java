/*
 * Stand-in for a base module's micro-service call, written from its callers in this project. The
 * services answer from the store's rows of the other application's entities.
 */
package kd.swc.hsbp.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class SWCMServiceUtils {

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        String call = app + "." + service + "." + method;
        if ("hbss.IHBSSService.getEmpgroupByAppNumber".equals(call)) {
            // employee groups whose business application is the given one
            return Arrays.stream(DB.loadAll(EntityMetadataCache.getDataEntityType("hbss_empgroup")))
                .filter(group -> args[0].equals(group.getString("appnumber")))
                .map(group -> group.getLong("id")).collect(Collectors.toList());
        }
        if ("haos.IHAOSBatchAdminOrgInfoQueryService.queryOrgStructToMap".equals(call)) {
            // org id (as text) to the org's structure data, of the admin orgs asked for
            Map<String, Map<String, Object>> orgs = new HashMap<>();
            for (DynamicObject org : DB.load(EntityMetadataCache.getDataEntityType("haos_adminorghrf7"),
                (List<?>) args[0])) {
                Map<String, Object> struct = new HashMap<>();
                struct.put("id", org.getPkValue());
                struct.put("longnumber", org.getString("longnumber"));
                orgs.put(String.valueOf(org.getPkValue()), struct);
            }
            return orgs;
        }
        throw new KDBizException(new ErrorCode("", "The service " + call + " is not available."));
    }
}
