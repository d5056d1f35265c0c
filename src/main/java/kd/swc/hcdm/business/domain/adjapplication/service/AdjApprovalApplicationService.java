package kd.swc.hcdm.business.domain.adjapplication.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 定调薪审批应用服务
 */
public interface AdjApprovalApplicationService {

    /**
     * 为审批通过的定调薪申请单生成定调薪确认人员（每张单据每个档案一条）
     *
     * @param bills 定调薪申请单
     */
    void createAdjConfirmPerson(DynamicObject[] bills);
}
