/*
 * Checks a request to end the validity of salary adjustment files as of one date, passed in the
 * "var_bsled" option. The date is parsed once. Every entity must then have filestatus C, the
 * request must carry a parsed date, and that date must not be earlier than the entity's own bsed.
 * Each failure adds a non-fatal error prefixed with the file number.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 薪酬档案失效校验
 * </p>
 */
public class AdjFileUnableValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(AdjFileUnableValidator.class);

    @Override
    public void validate() {
        String statusErrorMsg = ResManager.loadKDString("只有已审核的数据允许失效。",
            "AdjFileUnableValidator_0", "swc-hcdm-opplugin");
        String tooEarlyBsledMsg = ResManager.loadKDString("失效日期早于生效日期，无法进行失效操作。",
            "AdjFileUnableValidator_1", "swc-hcdm-opplugin");
        String formatErrorStr = ResManager.loadKDString("失效日期格式错误，请检查输入的日期格式。",
            "AdjFileUnableValidator_2", "swc-hcdm-opplugin");
        // Prefixes each message with the file number; for example, number "F001" and the status
        // message fill {0} and {1}.
        String formatStr = ResManager.loadKDString("档案编号({0})：{1}",
            "AdjFileUnableValidator_3", "swc-hcdm-opplugin");

        Map<String, String> variables = this.getOption().getVariables();
        String bsledValue = variables.get("var_bsled");
        Date newBsled = null;
        // An empty or missing value leaves newBsled null; this is reported per entity below rather
        // than thrown.
        try {
            if (SWCStringUtils.isNotEmpty(bsledValue)) {
                newBsled = SWCDateTimeUtils.parseDate(bsledValue);
            }
        } catch (ParseException e) {
            logger.error("填写的失效日期转换出错,获取到的字符串值为{}", bsledValue);
            logger.error("错误信息为{}", e.getMessage());
            // A value that cannot be parsed aborts the whole validation with an exception, instead
            // of adding a message to each entity.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            // Any status other than C gets only the status message, and the date is not checked.
            if(!SWCStringUtils.equals(adjFile.getString("filestatus"), "C")) {
                this.addErrorMessage(dataEntity, MessageFormat.format(formatStr,
                        adjFile.getString("number"), statusErrorMsg));
            } else {
                // Reached only when var_bsled was empty, because a parse failure has already
                // thrown.
                if( null == newBsled ) {
                    this.addErrorMessage(dataEntity, MessageFormat.format(formatStr,
                            adjFile.getString("number"), formatErrorStr));
                } else {
                    Date adjFileBsedDate = adjFile.getDate("bsed");
                    // 判断用户输入的失效日期是否早于文件的生效日期
                    if(SWCDateTimeUtils.dayBefore(newBsled, adjFileBsedDate)) {
                        this.addErrorMessage(dataEntity, MessageFormat.format(formatStr,
                            adjFile.getString("number"), tooEarlyBsledMsg));
                    }
                }
            }
        }
    }
}
