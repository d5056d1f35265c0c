package kd.swc.hcdm.business.domain.adjapplication.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪审批应用服务
 */
public class AdjApprovalApplicationService {

    /**
     * 为审批通过的定调薪申请单生成定调薪确认人员（每张单据每个档案一条）
     *
     * @param bills 定调薪申请单
     */
    public void createAdjConfirmPerson(DynamicObject[] bills) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjconfirm");
        List<DynamicObject> confirms = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            Set<Long> adjFileIds = new HashSet<>(16);
            for (DynamicObject entry : bill.getDynamicObjectCollection("applybillent")) {
                long adjFileId = entry.getLong("adjfile.id");
                if (adjFileId == 0L || !adjFileIds.add(adjFileId)) {
                    continue;
                }
                DynamicObject confirm = helper.generateEmptyDynamicObject();
                confirm.set("adjfile", adjFileId);
                confirm.set("employee", entry.getLong("employee.id"));
                confirm.set("bsed", entry.getDate("startdate"));
                confirm.set("bizbillid", bill.getLong("id"));
                confirm.set("bizbillno", bill.getString("billno"));
                confirm.set("salaryadjrsn", bill.getLong("salaryadjrsn.id"));
                confirm.set("confirmtpl", bill.getLong("decadjconfirmtpl.id"));
                confirm.set("confirmstatus", "0");
                confirm.set("sendstatus", "0");
                confirms.add(confirm);
            }
        }
        if (!confirms.isEmpty()) {
            helper.save(confirms.toArray(new DynamicObject[0]));
        }
    }
}
