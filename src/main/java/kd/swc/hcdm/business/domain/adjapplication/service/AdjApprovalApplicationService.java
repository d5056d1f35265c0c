/*
 * Runs the salary-decision confirmation flow. createAdjConfirmPerson turns approved bills into
 * hcdm_decadjconfirm records. sendAdjConfirmMsg then sends a message to each employee and updates
 * the send fields. queryAdjConfirmNotify and the two updateAdjConfirmDataByTpl methods build the
 * letter text from a template. All text passes through render, which replaces ${field}
 * placeholders with the confirmation's own field values. Templates are always fetched by id
 * through AdjConfirmTemplateService.
 */
package kd.swc.hcdm.business.domain.adjapplication.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entityservice.AdjConfirmTemplateService;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪审批应用服务
 */
public class AdjApprovalApplicationService {

    private static final String DECADJCONFIRM = "hcdm_decadjconfirm";

    /** 函模板中的变量，如 ${employee.name}，取定调薪确认数据的同名字段 */
    private static final Pattern TPL_VAR = Pattern.compile("\\$\\{([\\w.]+)}");

    /**
     * Used by getSmsSendNumLimit when the parameter is not set.
     */
    private static final int DEFAULT_SMS_SEND_NUM_LIMIT = 3;

    /**
     * 为审批通过的定调薪申请单生成定调薪确认人员（每张单据每个档案一条）
     *
     * @param bills 定调薪申请单
     */
    public void createAdjConfirmPerson(DynamicObject[] bills) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjconfirm");
        List<DynamicObject> confirms = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            // The set is reset for each bill. The same file on two bills gives two confirmations,
            // but repeated entries within one bill give a single confirmation, built from the
            // first of those entries.
            Set<Long> adjFileIds = new HashSet<>(16);
            for (DynamicObject entry : bill.getDynamicObjectCollection("applybillent")) {
                long adjFileId = entry.getLong("adjfile.id");
                // Entries whose file id is 0 are skipped.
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
                // New confirmations start as not confirmed and not sent. These codes equal
                // AdjConfirmFeedbackStatus.NOT_CONFIRM and AdjConfirmSendStatus.NOT_SENT.
                confirm.set("confirmstatus", "0");
                confirm.set("sendstatus", "0");
                confirms.add(confirm);
            }
        }
        // Nothing is saved when no bill has an entry with a file.
        if (!confirms.isEmpty()) {
            helper.save(confirms.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 发送（或催办）定调薪确认函：给员工发消息，更新发送状态、发送时间、发送次数和失效时间；催办时保存
     */
    public void sendAdjConfirmMsg(DynamicObject[] adjConfirms, boolean isRepeat) {
        // The templates for the whole batch are read in one query before the loop.
        Map<Long, DynamicObject> tplMap = queryTemplates(adjConfirms);
        Date now = new Date();
        for (DynamicObject adjConfirm : adjConfirms) {
            DynamicObject tpl = tplMap.get(adjConfirm.getLong("confirmtpl.id"));
            DynamicObject msgTpl = adjConfirm.getDynamicObject("msgtpl");
            // The title is the rendered message-template title when one exists, otherwise a fixed
            // default. For a reminder it is then wrapped in the reminder prefix.
            String title = msgTpl != null && HRStringUtils.isNotEmpty(msgTpl.getString("title"))
                ? render(msgTpl.getString("title"), adjConfirm)
                : ResManager.loadKDString("定调薪确认函", "AdjApprovalApplicationService_0", "swc-hcdm-business");
            if (isRepeat) {
                title = ResManager.loadKDString("【催办】{0}", "AdjApprovalApplicationService_1",
                    "swc-hcdm-business", title);
            }
            // The content prefers the message template's content, then the confirmation template's
            // content. If neither exists, render returns "" and the message is sent with empty
            // content.
            String content = msgTpl != null && HRStringUtils.isNotEmpty(msgTpl.getString("content"))
                ? render(msgTpl.getString("content"), adjConfirm)
                : render(tpl == null ? null : tpl.getString("content"), adjConfirm);
            MessageInfo message = new MessageInfo();
            message.setTitle(title);
            message.setContent(content);
            message.setUserIds(Collections.singletonList(adjConfirm.getLong("employee.id")));
            message.setEntityNumber(DECADJCONFIRM);
            message.setBizDataId(adjConfirm.getLong("id"));
            message.setTag(isRepeat ? "remind" : "confirm");
            // The message is sent before this confirmation's fields change. If the send throws,
            // this confirmation and the later ones stay unchanged, while earlier ones are already
            // changed in memory.
            MessageCenterServiceHelper.sendMessage(message);

            adjConfirm.set("sendstatus", AdjConfirmSendStatus.HAS_SENT.getCode());
            adjConfirm.set("lastsendtime", now);
            // sendnum counts every send, reminders included. For example, 0 becomes 1 on the first
            // send and 2 on the first reminder.
            adjConfirm.set("sendnum", adjConfirm.getInt("sendnum") + 1);
            // The expiry is now plus validdays calendar days. For example, a send on the 28th of a
            // 30-day month with 5 valid days expires on the 3rd of the next month at the same time
            // of day. With no template, or with validdays of 0 or less, the old expirytime stays.
            int validDays = tpl == null ? 0 : tpl.getInt("validdays");
            if (validDays > 0) {
                Calendar expiry = Calendar.getInstance();
                expiry.setTime(now);
                expiry.add(Calendar.DAY_OF_MONTH, validDays);
                adjConfirm.set("expirytime", expiry.getTime());
            }
        }
        // Only reminders are saved here. After a first send, the caller must save the changed
        // fields.
        if (isRepeat) {
            new SWCDataServiceHelper(DECADJCONFIRM).save(adjConfirms);
        }
    }

    /**
     * 按确认函模板生成定调薪确认函内容
     *
     * @return key 定调薪确认 id；value 中 "htmlText" 为函内容
     */
    public Map<Long, Map<String, Object>> queryAdjConfirmNotify(List<Long> adjConfirmIds) {
        Map<Long, Map<String, Object>> notifyMap = new HashMap<>(adjConfirmIds.size());
        // An empty list returns at once, without running a query.
        if (adjConfirmIds.isEmpty()) {
            return notifyMap;
        }
        DynamicObject[] adjConfirms = new SWCDataServiceHelper(DECADJCONFIRM).load(
            "id,employee,adjfile,bsed,bizbillno,salaryadjrsn,confirmtpl",
            new QFilter[] {new QFilter("id", "in", adjConfirmIds)});
        Map<Long, DynamicObject> tplMap = queryTemplates(adjConfirms);
        for (DynamicObject adjConfirm : adjConfirms) {
            DynamicObject tpl = tplMap.get(adjConfirm.getLong("confirmtpl.id"));
            // Confirmations whose template is not found get no entry in the result.
            if (tpl == null) {
                continue;
            }
            Map<String, Object> notify = new HashMap<>(2);
            notify.put("htmlText", render(tpl.getString("content"), adjConfirm));
            notifyMap.put(adjConfirm.getLong("id"), notify);
        }
        return notifyMap;
    }

    /**
     * 变更确认函模板；isUpdate 为 true 时同时按新模板更新函内容和按钮选择
     */
    public void updateAdjConfirmDataByTpl(DynamicObject[] adjConfirms, long tplId, boolean isUpdate) {
        // The template is looked up by its single id. An unknown id makes the method return
        // without changing or saving anything.
        DynamicObject tpl = new AdjConfirmTemplateService().queryAdjConfirmTemplate(
            Collections.singleton(tplId)).get(tplId);
        if (tpl == null) {
            return;
        }
        for (DynamicObject adjConfirm : adjConfirms) {
            // The template and its message template are always set. Content and button selection
            // are refilled only when isUpdate is true.
            adjConfirm.set("confirmtpl", tpl);
            adjConfirm.set("msgtpl", tpl.getDynamicObject("msgtpl"));
            if (isUpdate) {
                fillByTpl(adjConfirm, tpl);
            }
        }
        new SWCDataServiceHelper(DECADJCONFIRM).save(adjConfirms);
    }

    /**
     * 按当前确认函模板更新函内容、按钮选择和消息模板
     */
    public void updateAdjConfirmDataByTpl(DynamicObject[] adjConfirms) {
        Map<Long, DynamicObject> tplMap = queryTemplates(adjConfirms);
        for (DynamicObject adjConfirm : adjConfirms) {
            DynamicObject tpl = tplMap.get(adjConfirm.getLong("confirmtpl.id"));
            // A confirmation whose current template is not found keeps its fields, but it is still
            // saved with the rest.
            if (tpl != null) {
                adjConfirm.set("msgtpl", tpl.getDynamicObject("msgtpl"));
                fillByTpl(adjConfirm, tpl);
            }
        }
        new SWCDataServiceHelper(DECADJCONFIRM).save(adjConfirms);
    }

    /**
     * 短信催办次数上限：应用参数 smssendnumlimit，未配置时为 3
     */
    public int getSmsSendNumLimit() {
        String limit = SystemParamServiceHelper.getAppParameter("hcdm", "smssendnumlimit");
        // An empty or missing value gives 3. Otherwise the text is trimmed and parsed, so " 5 "
        // gives 5. Text that is not a number throws NumberFormatException.
        return HRStringUtils.isEmpty(limit) ? DEFAULT_SMS_SEND_NUM_LIMIT : Integer.parseInt(limit.trim());
    }

    private void fillByTpl(DynamicObject adjConfirm, DynamicObject tpl) {
        // Placeholders are filled from the confirmation's current field values, including any
        // template just set on it.
        adjConfirm.set("content", render(tpl.getString("content"), adjConfirm));
        adjConfirm.set("buttonselect", tpl.getString("buttonselect"));
    }

    private Map<Long, DynamicObject> queryTemplates(DynamicObject[] adjConfirms) {
        // The set collapses duplicate template ids, so each template is queried once.
        Set<Long> tplIds = new HashSet<>(adjConfirms.length);
        for (DynamicObject adjConfirm : adjConfirms) {
            tplIds.add(adjConfirm.getLong("confirmtpl.id"));
        }
        return new AdjConfirmTemplateService().queryAdjConfirmTemplate(tplIds);
    }

    private static String render(String text, DynamicObject adjConfirm) {
        // Null or empty text gives "".
        if (HRStringUtils.isEmpty(text)) {
            return "";
        }
        Matcher matcher = TPL_VAR.matcher(text);
        // Matcher.appendReplacement accepts a StringBuffer, which is why one is used here.
        StringBuffer result = new StringBuffer(text.length());
        while (matcher.find()) {
            Object value = adjConfirm.get(matcher.group(1));
            String valueText;
            // Dates are written as yyyy-MM-dd, and referenced objects by their name field. Null
            // becomes "", and any other value goes through String.valueOf, so a sendnum of 2
            // renders as "2".
            if (value instanceof Date) {
                valueText = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            } else if (value instanceof DynamicObject) {
                valueText = ((DynamicObject) value).getString("name");
            } else {
                valueText = value == null ? "" : String.valueOf(value);
            }
            // quoteReplacement keeps "$" and "\" in values literal. Without it, a value containing
            // "$1" would be read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(valueText));
        }
        // Copies the text that follows the last placeholder.
        matcher.appendTail(result);
        return result.toString();
    }
}
