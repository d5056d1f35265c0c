/*
 * Fills defaults on confirmation-letter records as they are saved. An empty confirm status or send
 * status becomes "0". An empty button selection is copied from the record's letter template.
 * getConfirmTplByIdMap loads every template the batch refers to in one query before the loop, and
 * each record then looks up its template by id. SaveConfirmValidator is registered for the
 * operation. The values are set on the entities in place, with no separate save call here.
 */
package kd.swc.hcdm.opplugin.decadjconfirm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.opplugin.validator.decadjconfirm.SaveConfirmValidator;

/**
 * 调薪确认函保存操作
 */
public final class SaveConfirmOp extends AbstractOperationServicePlugIn {

    /**
     * 重设属性，加入保存所需的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("adjfile");
        fieldKeys.add("employee");
        fieldKeys.add("bsed");
        fieldKeys.add("bizbillno");
        fieldKeys.add("confirmstatus");
        fieldKeys.add("sendstatus");
        fieldKeys.add("confirmtpl");
        fieldKeys.add("buttonselect");
        fieldKeys.add("transcondition");
    }

    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SaveConfirmValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // 获取所有确认函模板
        Map<Long, DynamicObject> confirmTplByIdMap = getConfirmTplByIdMap(e);

        // Each check replaces a value only when it is empty, so statuses and button selections
        // that are already set are kept.
        for(DynamicObject dataEntity : e.getDataEntities()){

            // 状态为空时设置默认值
            if (HRStringUtils.isEmpty(dataEntity.getString("confirmstatus"))){
                dataEntity.set("confirmstatus","0");
            }
            if (HRStringUtils.isEmpty(dataEntity.getString("sendstatus"))){
                dataEntity.set("sendstatus","0");
            }

            // The button selection is inherited from the template only when the record has none of
            // its own.
            if (HRStringUtils.isEmpty(dataEntity.getString("buttonselect"))){
                // 按函模板补充按钮选择
                long confirmTplId = dataEntity.getLong("confirmtpl.id");

                DynamicObject confirmTplDynamicObject = confirmTplByIdMap.get(confirmTplId);
                // If the record's template id is not among the loaded templates, the map returns
                // null and buttonselect stays empty.
                if (confirmTplDynamicObject != null){
                    dataEntity.set("buttonselect", confirmTplDynamicObject.getString("buttonselect"));
                }
            }
        }
    }

    /**
     * Collects one template id per record, duplicates included, and loads only id and buttonselect
     * from hcdm_adjconfirmtpl with an "in" filter. It then keys the rows by id. Example: records
     * with templates 5, 5 and 7 give the id list [5, 5, 7]. The query returns rows 5 and 7, so the
     * map is {5→row5, 7→row7}. Each template row is matched once, so toMap sees no repeated key.
     */
    private Map<Long, DynamicObject> getConfirmTplByIdMap(BeginOperationTransactionArgs e) {
        List<Long> confirmTplIds = new ArrayList<>(e.getDataEntities().length);
        for(DynamicObject dataEntity : e.getDataEntities()){
            confirmTplIds.add(dataEntity.getLong("confirmtpl.id"));
        }
        QFilter confirmTplIdsFilter = new QFilter("id", "in", confirmTplIds);
        HRBaseServiceHelper confirmTplOrm = new HRBaseServiceHelper("hcdm_adjconfirmtpl");
        DynamicObject[] queryResult = confirmTplOrm.load("id,buttonselect",
            new QFilter[] {confirmTplIdsFilter});

        return Arrays.stream(queryResult).collect(
            Collectors.toMap((dynamicObject) -> dynamicObject.getLong("id"), (dynamicObject) -> dynamicObject));
    }

}
