package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.List;
import java.util.Map;

import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntity;
import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntityParam;
import kd.swc.hcdm.business.application.sdkservice.HcdmCommonSpiServiceImpl;

/**
 * 定调薪公共服务
 */
public interface IHcdmCommonSpiService {

    static IHcdmCommonSpiService get() {
        return new HcdmCommonSpiServiceImpl();
    }

    /**
     * 按薪酬体系版本、薪酬结构、定调薪项目及适用范围匹配薪酬标准表版本
     *
     * @param params     匹配参数
     * @param applyScope 适用范围编码
     * @return 参数key - 匹配结果，未匹配到的key不在结果中
     */
    Map<String, StdScmItemEntity> matchStdScmItemEntity(List<StdScmItemEntityParam> params, String applyScope);
}
