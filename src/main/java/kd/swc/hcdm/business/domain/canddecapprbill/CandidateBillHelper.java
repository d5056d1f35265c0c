/*
 * Builds the set of field keys loaded for candidate bill operations by joining the header keys
 * with the detail-entry keys. Approve uses exactly the set that save uses.
 */
package kd.swc.hcdm.business.domain.canddecapprbill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 候选人定薪申请单各操作需要加载的字段
 */
public final class CandidateBillHelper {

    private static final List<String> HEAD_KEYS = Arrays.asList("id", "billno", "billstatus", "isdraft", "org",
        "country", "salaryadjrsn", "salarystructure", "salarystructure.country", "stdscm", "stdscm.firstbsed",
        "adminorg", "manageadminorg", "deceffectdate", "candidate", "candidate.name", "candidate.number",
        "onbrdinfo", "empname", "empnumber", "adjfile", "entrydate", "synchstatus", "syncfilestatus",
        "candsetsalact");

    private static final List<String> ENTRY_KEYS = Arrays.asList("entryentity", "entryentity.standarditem",
        "entryentity.frequency", "entryentity.currency", "entryentity.amount", "entryentity.startdate",
        "entryentity.enddate", "entryentity.salarystdv", "entryentity.matchtype", "entryentity.graderankrange",
        "entryentity.isfromoffer");

    private CandidateBillHelper() {
    }

    public static Set<String> getSaveOpFieldKeys() {
        // A new set is built on each call, so a caller can add keys to it without affecting other
        // callers.
        Set<String> keys = new HashSet<>(HEAD_KEYS);
        keys.addAll(ENTRY_KEYS);
        return keys;
    }

    public static Set<String> getApproveOpFieldKeys() {
        // Delegates to the save set, so a key added to either list is loaded for both operations.
        return getSaveOpFieldKeys();
    }
}
