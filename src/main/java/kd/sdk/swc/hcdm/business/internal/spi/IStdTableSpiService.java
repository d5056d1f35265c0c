/*
 * Declares the lookup of the standard items that salary standard table versions hold, with a
 * factory that returns a new StdTableSpiServiceImpl on each call.
 */
package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.List;
import java.util.Map;

import kd.swc.hcdm.business.application.sdkservice.StdTableSpiServiceImpl;

/**
 * 薪酬标准表服务
 */
public interface IStdTableSpiService {

    static IStdTableSpiService get() {
        return new StdTableSpiServiceImpl();
    }

    /**
     * 查询薪酬标准表版本包含的定调薪项目
     *
     * @param stdTableVids 薪酬标准表版本ID
     * @return 标准表版本ID - 定调薪项目ID列表，未找到的版本不在结果中
     */
    Map<Long, List<Long>> getSalaryItemIds(List<Long> stdTableVids);
}
