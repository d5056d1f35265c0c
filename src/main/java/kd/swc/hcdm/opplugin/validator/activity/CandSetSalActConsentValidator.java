/*
 * Checks candidate salary collaboration activities before they are ended, then passes the eligible
 * ones to batchConsentActivity. A record with a missing activity base, or with status "30", "40"
 * or "10", gets a fatal error with the matching message and is left out. The rest go together to
 * the ActivityDealer for "hcdm_candsetsalact". After that call, each base's isactright flag
 * decides whether its errormsg is reported against the original entity.
 */
package kd.swc.hcdm.opplugin.validator.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.domain.activity.dealer.ActivityDealer;

/**
 * 候选人定薪协作活动-单据结束操作校验器
 */
public class CandSetSalActConsentValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(CandSetSalActConsentValidator.class);

    @Override
    public void validate() {

        log.info("CandSetSalActConsentValidator.validate start...");
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The templates are loaded once, outside the loop. They are filled per record with the
        // activity number through String.format with Locale.ROOT, so the output does not depend on
        // the server locale.
        final String actBaseMsg = ResManager.loadKDString("候选人定薪协作%s活动基本信息不能为空，请联系管理员排查。", "CandSetSalActConsentValidator_3",
                "swc-hcdm-opplugin", new Object[0]);
        final String doneStatusMsg = ResManager.loadKDString("候选人定薪协作%s已结束，不需要再次结束。", "CandSetSalActConsentValidator_0",
                "swc-hcdm-opplugin", new Object[0]);
        final String invalidStatusMsg = ResManager.loadKDString("候选人定薪协作%s已作废，无法结束。", "CandSetSalActConsentValidator_1",
                "swc-hcdm-opplugin", new Object[0]);
        final String applyMsg = ResManager.loadKDString("候选人定薪协作%s已存在候选人定薪申请单，无法结束。", "CandSetSalActConsentValidator_2",
                "swc-hcdm-opplugin", new Object[0]);
        final List<DynamicObject> candSetSalActDyns = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // Maps each kept DynamicObject back to its ExtendedDataEntity, because
        // addFatalErrorMessage needs the extended entity once the batch call has run.
        final Map<DynamicObject, ExtendedDataEntity> extendedEntityMap = Maps
                .newHashMapWithExpectedSize(dataEntities.length);
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject candSetSalActDyn = dataEntity.getDataEntity();
            // The number is read before the null check, so it can also go into the missing-base
            // message.
            final String actNumber = candSetSalActDyn.getString("activitybase.number");
            final DynamicObject actBaseDyn = candSetSalActDyn.getDynamicObject("activitybase");
            if (actBaseDyn == null) {
                this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, actBaseMsg, actNumber));
            } else {
                final String actStatus = actBaseDyn.getString("activitystatus");
                if (StringUtils.equals(actStatus, "30")) {
                    this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, doneStatusMsg, actNumber));
                } else if (StringUtils.equals(actStatus, "40")) {
                    this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, invalidStatusMsg, actNumber));
                } else if (StringUtils.equals(actStatus, "10")) {
                    this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, applyMsg, actNumber));
                } else {
                    candSetSalActDyns.add(candSetSalActDyn);
                    extendedEntityMap.put(candSetSalActDyn, dataEntity);
                }
            }
        }

        // Returns early when every record failed, so the dealer is never called with an empty
        // array; in that case the end log line is not written.
        if (CollectionUtils.isEmpty(candSetSalActDyns)) {
            return;
        }

        final ActivityDealer activityDealer = ActivityDealer.getActivityDealer("hcdm_candsetsalact");
        activityDealer.batchConsentActivity(
                candSetSalActDyns.toArray(new DynamicObject[candSetSalActDyns.size()]));
        for (final DynamicObject candSetSalActDyn : candSetSalActDyns) {
            final DynamicObject actBaseDyn = candSetSalActDyn.getDynamicObject("activitybase");
            // The flag and errormsg are read after the batch call, from the same activity base
            // objects that were passed in. A false flag turns errormsg into a fatal error for that
            // record.
            if (!actBaseDyn.getBoolean("isactright")) {
                this.addFatalErrorMessage(extendedEntityMap.get(candSetSalActDyn),
                        actBaseDyn.getString("errormsg"));
            }
        }

        log.info("CandSetSalActConsentValidator.validate end...");
    }
}
