package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.List;
import java.util.Map;

import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckResult;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistParam;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistResult;
import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntity;
import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntityParam;
import kd.swc.hcdm.business.application.sdkservice.HcdmCommonSpiServiceImpl;

/**
 * Common services of the salary adjustment application.
 */
public interface IHcdmCommonSpiService {

    static IHcdmCommonSpiService get() {
        return new HcdmCommonSpiServiceImpl();
    }

    /**
     * Whether the over-standard type, the CR and the PR stored on each salary line were calculated
     * from its standard range and amount; one result per line, keyed by the line's union id.
     */
    Map<String, DecAdjCalcCheckResult> checkIsCalculate(List<DecAdjCalcCheckParam> params);

    /**
     * Whether each adjustment file version's salary scheme holds the standard item under the
     * application scope; one result per parameter, echoing both ids.
     */
    List<StandardItemExistResult> standardItemCheck(List<StandardItemExistParam> params, String appScope);

    /**
     * 按薪酬体系版本、薪酬结构、定调薪项目及适用范围匹配薪酬标准表版本
     *
     * @param params     匹配参数
     * @param applyScope 适用范围编码
     * @return 参数key - 匹配结果，未匹配到的key不在结果中
     */
    Map<String, StdScmItemEntity> matchStdScmItemEntity(List<StdScmItemEntityParam> params, String applyScope);
}
