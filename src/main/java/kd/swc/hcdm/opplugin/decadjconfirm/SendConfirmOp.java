/*
 * Sends salary-adjustment confirmation letters for the first time, then stores the letter text on
 * the records. In beforeExecuteOperationTransaction, sendAdjConfirmMsg is called with the resend
 * flag false. The ids of records whose content is still empty are collected, and
 * queryAdjConfirmNotify is asked for their notices. Each returned htmlText is copied into content,
 * and the batch is saved to hcdm_decadjconfirm. SendConfirmValidator is registered for the
 * operation.
 */
package kd.swc.hcdm.opplugin.decadjconfirm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.opplugin.validator.decadjconfirm.SendConfirmValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 发送公函
 */
public final class SendConfirmOp extends AbstractOperationServicePlugIn {

    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    /**
     * 重设属性，加入发送函所需的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("confirmstatus");
        fieldKeys.add("confirmtype");
        fieldKeys.add("sendstatus");
        fieldKeys.add("id");
        fieldKeys.add("employee");
        fieldKeys.add("bizbillid");
        fieldKeys.add("lastsendtime");
        fieldKeys.add("sendnum");
        fieldKeys.add("expirytime");
        fieldKeys.add("msgtpl");
        fieldKeys.add("adjfile");
        fieldKeys.add("confirmtpl");
        fieldKeys.add("content");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new SendConfirmValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();

        // 发送调薪公函
        adjApprovalApplicationService.sendAdjConfirmMsg(dataEntities, false);


        // Only records with empty content are queried, so stored text is never overwritten.
        // Example: of record A with empty content and record B with text, only A's id is sent to
        // queryAdjConfirmNotify.
        List<Long> adjConfirmPersonIds = new ArrayList<Long>(dataEntities.length);
        for(DynamicObject data : dataEntities){
            if (SWCStringUtils.isEmpty(data.getString("content"))){
                adjConfirmPersonIds.add(data.getLong("id"));
            }
        }

        // 冗余一份调薪函内容
        Map<Long, Map<String, Object>> noticeById = adjApprovalApplicationService.queryAdjConfirmNotify(adjConfirmPersonIds);
        // Results are keyed by record id. Records missing from the result keep their current
        // content: records that already had text, or records for which no notice came back.
        for(DynamicObject data : dataEntities){
            Map<String,Object> notice = noticeById.get(data.getLong("id"));
            if (notice!=null) {
                data.set("content",notice.get("htmlText"));
            }
        }

        // 保存函内容
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_decadjconfirm");
        // Saves every record in the batch, including those whose content did not change.
        serviceHelper.save(dataEntities);
    }
}
