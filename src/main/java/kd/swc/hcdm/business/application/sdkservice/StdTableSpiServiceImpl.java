/*
 * Implements the standard-table SPI by passing the given version ids to SalaryStdItemHelper, which
 * returns the salary item ids of each version.
 */
package kd.swc.hcdm.business.application.sdkservice;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStdItemHelper;

/**
 * 薪酬标准表服务实现
 */
public class StdTableSpiServiceImpl implements IStdTableSpiService {

    @Override
    public Map<Long, List<Long>> getSalaryItemIds(List<Long> stdTableVids) {
        // Copying into a HashSet drops duplicate version ids before the query, and a null list
        // throws here.
        return SalaryStdItemHelper.queryItemIds(new HashSet<>(stdTableVids));
    }
}
