/*
 * Save plugin for the hcdm_decadjrecord entity. onPreparePropertys loads the timeline logic-key
 * fields, a fixed list of record fields and several salary-standard fields. onAddValidators adds
 * the record and calculation validators, plus a group validator when the save comes from an
 * import. Inside the transaction, when the page invokes the save, each record whose id is not yet
 * stored is marked as manually added. The framework calls these hooks in order: property
 * preparation, then validator registration, then the transaction start.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hcdm.opplugin.validator.common.biz.CalculateInfoValidator;
import kd.swc.hcdm.opplugin.validator.decadjrecord.file.adj.DecAdjRecordImportGroupSuccessValidator;
import kd.swc.hcdm.opplugin.validator.decadjrecord.file.adj.DecAdjRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 定调薪记录保存操作插件
 */
public final class DecAdjRecordSaveOp extends SWCCoreBaseBillOp{

    private static final Log logger = LogFactory.getLog(DecAdjRecordSaveOp.class);
    /**
     * A comma-separated list that onPreparePropertys splits into field keys. Dotted entries such
     * as adjfile.number load a property of the referenced object.
     */
    private static final String SELECTED_PROPERTIES =
            "id,hcdmorg,assignment,salaryadjustrsn,startdate,adjfile,adjfile.number,adjfilev,adjfilev.empposorgrel,"
                    + "employee,employee.empnumber,employee.name,standarditem,standarditem.name";

    /** 添加校验器的实体集 */
    private static final Set<String> needAddValidatorEntitySet = ImmutableSetUtil.of(
            "hcdm_decadjrecord");

    /** 需要操作的实体集 */
    private static final Set<String> needOpEntitySet = ImmutableSetUtil.of(
            "hcdm_decadjrecord");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        List<String> selectedProperties = Arrays.asList(SELECTED_PROPERTIES.split(","));
        TimelineEntityConf timelineEntityConf = TimelineServiceHelper.queryTimelineEntityConf(
                "hcdm_decadjrecord");
        // The logic-key fields are added only when the timeline configuration exists and has a
        // logic key. Otherwise this step is skipped and only the fixed fields below are requested.
        if (timelineEntityConf != null && timelineEntityConf.getLogicKey() != null) {
            fieldKeys.addAll(timelineEntityConf.getLogicKey());
        }
        fieldKeys.addAll(selectedProperties);
        fieldKeys.add("intervalmin");
        fieldKeys.add("stdmiddlevalue");
        fieldKeys.add("intervalmax");
        fieldKeys.add("amount");
        fieldKeys.add("graderankrange");
        fieldKeys.add("salarygrade");
        fieldKeys.add("salaryrank");
        fieldKeys.add("isusesalaryrank");
        fieldKeys.add("salarystdv");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        logger.info("data size {}",args.getDataEntities().length);
        // Only the hcdm_decadjrecord entity gets validators. Any other entity type that uses this
        // plugin is saved with none of them.
        if (!needAddValidatorEntitySet.contains(this.billEntityType.getName())) {
            return;
        }
        args.addValidator(new DecAdjRecordValidator());
        args.addValidator(new CalculateInfoValidator(new HashMap<>(0)));
        // The RefObject starts empty. If the operationSource variable is absent, its value stays
        // null, equalsIgnoreCase returns false, and no import validator is added.
        RefObject<String> refObject = new RefObject<>();
        this.getOption().tryGetVariableValue("operationSource",refObject);
        if ("operationSourceImport".equalsIgnoreCase(refObject.getValue())){
            args.addValidator(new DecAdjRecordImportGroupSuccessValidator());
        }

    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        if (!needOpEntitySet.contains(this.billEntityType.getName())) {
            return;
        }
        // 赋值数据来源，主界面新增的记录为手工添加
        setDatasourceRevision(args.getDataEntities());
    }

    /**
     * 设置数据来源，主界面调用时数据库中尚不存在的记录为手工添加
     * @param decAdjRecords 定调薪记录
     */
    private void setDatasourceRevision(DynamicObject[] decAdjRecords){
        if(SWCArrayUtils.isEmpty(decAdjRecords)){
            return;
        }
        // The invoker variable defaults to "nonPage". The datasource is rewritten only for an
        // exact, case-sensitive "page", so imports and API saves keep whatever datasource they
        // carry.
        String invoker = this.getOption().getVariableValue("invoker", "nonPage");
        if (!"page".equals(invoker)){
            return;
        }
        // The database is queried for the ids being saved, reading only the id column. Any id that
        // is not returned is a new record. Example: saving ids 1 and 2 when only 1 is stored gives
        // record 2 the ADD_NEW code and leaves record 1 as it was.
        List<Long> pkIds = Arrays.stream(decAdjRecords).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", pkIds);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        DynamicObject[] recordsInDB = helper.queryOriginalArray("id", new QFilter[] { filter });
        Set<Long> pkIdsInDB = Arrays.stream(recordsInDB).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject record : decAdjRecords){
            Long pkValue = record.getLong("id");
            // Records already in the database keep their existing datasource value.
            if (!pkIdsInDB.contains(pkValue)){
                record.set("datasource", DecAdjRecordDataSourceEnum.ADD_NEW.getCode());
            }
        }
    }


}
