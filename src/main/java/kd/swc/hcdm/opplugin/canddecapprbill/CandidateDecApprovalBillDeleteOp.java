/*
 * Deletes candidate salary applications and then updates the salary activities that pointed at
 * them. onPreparePropertys loads the bill's header and entry fields. endOperationTransaction
 * collects the deleted bill ids, loads every hcdm_candsetsalact row whose candsetsalapplid is
 * among them, and hands those rows to CandSetSalApplidHelper to update their linked application id
 * and number.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.canddecapprbill.CandSetSalApplidHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 【候选人定薪定调薪申请单】删除服务插件
 */
public final class CandidateDecApprovalBillDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        //单据状态
        fieldKeys.add("billstatus");
        //单据编号
        fieldKeys.add("number");
        //薪酬组织
        fieldKeys.add("org");
        //适用地区
        fieldKeys.add("country");
        //候选人
        fieldKeys.add("candidate");
        //入职信息
        fieldKeys.add("onbrdinfo");
        //薪资标准
        fieldKeys.add("stdscm");
        //姓名
        fieldKeys.add("name");
        fieldKeys.add("deceffectdate");
        fieldKeys.add("adjfile");
        fieldKeys.add("entryentity.startdate");
        fieldKeys.add("entryentity.standarditem");
        fieldKeys.add("isdraft");

    }

    //删除操作之后的动作
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // With no entities there are no activities to update.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // The ids come from the entities passed to the operation, one per deleted bill.
        List<Long> pkIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        //查询关联已删除申请单的定薪活动
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_candsetsalact");
        QFilter filter = new QFilter("candsetsalapplid", "in", pkIds);
        // Only the fields the helper needs are loaded, sorted by linked application id in
        // descending order. An activity linked to none of the deleted bills is not loaded and
        // stays unchanged.
        DynamicObject[] candSetSalApplidDys = helper.load("candsetsalapplid,candsetsalapplnum,activitybase.id, onbrdinfoid", filter.toArray(), "candsetsalapplid desc");
        //更新定薪活动关联的申请单Id、编码
        CandSetSalApplidHelper.updateCandSetSalApplid(candSetSalApplidDys);


    }
}
