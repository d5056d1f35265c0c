/*
 * Links candidate salary application bills to existing salary adjustment files. isSyncFile decides
 * from the bill's two status fields whether it still needs syncing. matchAndSetExistFile loads the
 * files with filestatus C for all candidate employee numbers in one query, and writes a uniquely
 * matching file id into each bill's adjfile.
 */
package kd.swc.hcdm.business.domain.canddecapprbill.syncfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 候选人定薪申请单与调薪档案
 */
public final class CandidateSetSalApplyService {

    private CandidateSetSalApplyService() {
    }

    /**
     * 入职同步成功且尚未同步完档案的申请单需要同步到调薪档案
     */
    public static boolean isSyncFile(DynamicObject bill) {
        // A null synchstatus gives false, while a null syncfilestatus counts as not yet synced.
        return "30".equals(bill.getString("synchstatus")) && !"1".equals(bill.getString("syncfilestatus"));
    }

    /**
     * 按工号、薪酬管理组织、属地和薪酬体系匹配已审核的调薪档案，写到申请单的调薪档案上
     *
     * @param rematch 已关联档案的申请单是否重新匹配
     * @return 每张申请单的匹配信息，匹配失败时 errorMsg 为原因
     */
    public static Map<DynamicObject, Map<String, String>> matchAndSetExistFile(List<DynamicObject> bills,
        boolean rematch, String operateKey) {
        Map<DynamicObject, Map<String, String>> result = new HashMap<>(bills.size());
        // Bills without an employee number, and bills already linked when rematch is false, are
        // skipped and get no entry in the result.
        List<DynamicObject> toMatch = bills.stream()
            .filter(bill -> SWCStringUtils.isNotEmpty(bill.getString("empnumber")))
            .filter(bill -> rematch || bill.getDynamicObject("adjfile") == null).collect(Collectors.toList());
        if (toMatch.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("empnumber", "in",
            toMatch.stream().map(bill -> bill.getString("empnumber")).collect(Collectors.toList()));
        filter.and("filestatus", "=", "C");
        // queryOriginalArray returns flat columns, so org, country and stdscm are read as plain
        // ids here, while the bill uses org.id and similar paths.
        DynamicObject[] files = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray(
            "id,number,empnumber,org,country,stdscm", filter.toArray());
        for (DynamicObject bill : toMatch) {
            List<DynamicObject> matched = new ArrayList<>(1);
            for (DynamicObject file : files) {
                if (Objects.equals(bill.getString("empnumber"), file.getString("empnumber"))
                    && file.getLong("org") == bill.getLong("org.id")
                    && file.getLong("country") == bill.getLong("country.id")
                    && file.getLong("stdscm") == bill.getLong("stdscm.id")) {
                    matched.add(file);
                }
            }
            Map<String, String> matchInfo = new HashMap<>(2);
            // Two or more matches leave adjfile unchanged and list every file number joined by 、,
            // for example A01、A02. No match leaves adjfile and the empty info as they are, so a
            // rematch keeps any earlier link.
            if (matched.size() > 1) {
                matchInfo.put("errorMsg", ResManager.loadKDString("{0}（{1}）匹配到多个调薪档案：{2}，请检查。",
                    "CandidateSetSalApplyService_0", "swc-hcdm-business", bill.getString("empname"),
                    bill.getString("empnumber"),
                    matched.stream().map(file -> file.getString("number")).collect(Collectors.joining("、"))));
            } else if (matched.size() == 1) {
                bill.set("adjfile", matched.get(0).getLong("id"));
            }
            result.put(bill, matchInfo);
        }
        return result;
    }
}
