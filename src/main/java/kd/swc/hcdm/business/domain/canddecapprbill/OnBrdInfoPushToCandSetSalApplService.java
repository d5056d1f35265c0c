/*
 * Turns onboarding records into candidate salary application bills, one per record.
 * pushToCandSetSalAppl loads every requested onboarding record in one query, builds a draft bill
 * for each record it finds through buildBill, and saves each bill with its own local save
 * operation. Each input entry yields one result map holding onbrdinfoid, success and message, plus
 * billid and billno when the record was found.
 */
package kd.swc.hcdm.business.domain.canddecapprbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 由入职信息下推生成候选人定薪申请单
 */
public final class OnBrdInfoPushToCandSetSalApplService {

    private OnBrdInfoPushToCandSetSalApplService() {
    }

    /**
     * 每个入职信息生成一张暂存的申请单，经申请单的保存操作落库
     *
     * @param onBrdInfoIdToActId 入职信息id与定薪活动id
     * @return 每个入职信息一条结果：success、onbrdinfoid、message、billid、billno
     */
    public static List<Map<String, Object>> pushToCandSetSalAppl(Map<Long, Long> onBrdInfoIdToActId) {
        // One batch query covers every requested id; an id with no stored record returns no row
        // and is handled in the loop below.
        DynamicObject[] onBrdInfos = new SWCDataServiceHelper(CandidateSetSalApplyHelper.ONBRD_INFO)
            .query(onBrdInfoIdToActId.keySet().toArray());
        // Indexed by id for the lookup in the loop; Collectors.toMap would throw if two returned
        // rows shared an id.
        Map<Long, DynamicObject> onBrdInfoMap = Arrays.stream(onBrdInfos)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        List<Map<String, Object>> results = new ArrayList<>(onBrdInfoIdToActId.size());
        for (Map.Entry<Long, Long> entry : onBrdInfoIdToActId.entrySet()) {
            Map<String, Object> result = new HashMap<>(8);
            result.put("onbrdinfoid", entry.getKey());
            DynamicObject onBrdInfo = onBrdInfoMap.get(entry.getKey());
            // A missing record gets success false and a message, but no billid or billno keys.
            if (onBrdInfo == null) {
                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("入职信息不存在", "OnBrdInfoPushToCandSetSalApplService_0",
                    "swc-hcdm-business"));
            } else {
                DynamicObject bill = buildBill(onBrdInfo, entry.getValue());
                OperateOption option = OperateOption.create();
                option.setVariableValue("botptag_of_datasource", "true");
                // Each bill is saved in its own operation call, so each entry's result reflects
                // only that bill's save.
                OperationResult saveResult = new OperationServiceImpl().localInvokeOperation("save",
                    new DynamicObject[] {bill}, option);
                result.put("success", saveResult.isSuccess());
                // All error and validation messages are joined with a full-width semicolon; when
                // there are none the message is an empty string.
                result.put("message", saveResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("；")));
                // Both values are read from the bill object after the save call, whatever the save
                // outcome.
                result.put("billid", bill.getLong("id"));
                result.put("billno", bill.getString("billno"));
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Builds an unsaved bill with billstatus A and isdraft true. Its number is CSA- plus the
     * onboarding number, so onboarding number RZ001 gives CSA-RZ001. The onboarding ba_e_entrydate
     * fills entrydate, deceffectdate and the startdate of every copied salary row.
     */
    private static DynamicObject buildBill(DynamicObject onBrdInfo, Long actId) {
        DynamicObject bill = new SWCDataServiceHelper("hcdm_canddecapprbill").generateEmptyDynamicObject();
        bill.set("billno", "CSA-" + onBrdInfo.getString("billno"));
        bill.set("billstatus", "A");
        bill.set("isdraft", Boolean.TRUE);
        bill.set("candsetsalact", actId);
        bill.set("onbrdinfo", onBrdInfo);
        bill.set("candidate", onBrdInfo.getDynamicObject("candidate"));
        bill.set("empname", onBrdInfo.getString("name"));
        bill.set("empnumber", onBrdInfo.getString("empnumber"));
        bill.set("entrydate", onBrdInfo.getDate("ba_e_entrydate"));
        bill.set("deceffectdate", onBrdInfo.getDate("ba_e_entrydate"));
        bill.set("org", onBrdInfo.getDynamicObject("org"));
        bill.set("country", onBrdInfo.getDynamicObject("country"));
        bill.set("adminorg", onBrdInfo.getDynamicObject("adminorg"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject salary : onBrdInfo.getDynamicObjectCollection("salaryentry")) {
            // Rows are created from the collection's own row type so they fit entryentity; each
            // offer salary row becomes one bill row flagged isfromoffer.
            DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
            CandidateSetSalApplyHelper.copyOfferItem(salary, entry);
            entry.set("startdate", onBrdInfo.getDate("ba_e_entrydate"));
            entry.set("isfromoffer", Boolean.TRUE);
            entries.add(entry);
        }
        return bill;
    }
}
