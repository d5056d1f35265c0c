/*
 * Stand-in for a base module's base data configuration, written from its callers in this project:
 * an entity needs audit when an hbp_basedataconfig row for it says so.
 */
package kd.hr.hbp.business.util;

import java.util.Arrays;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

public class HRBaseDataConfigUtil {

    public static boolean getAudit(String entity) {
        return Arrays.stream(DB.loadAll(EntityMetadataCache.getDataEntityType("hbp_basedataconfig")))
            .anyMatch(row -> entity.equals(row.getString("entity")) && Boolean.TRUE.equals(row.get("audit")));
    }
}
