/*
 * Declares the service that ends salary records by assignment, with a factory for its
 * implementation.
 */
package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.Map;

import kd.swc.hcdm.business.domain.decadjrecord.service.DecAdjRecordSpiServiceImpl;

/**
 * 定调薪记录对外服务
 */
public interface IDecAdjRecordSpiService {

    /**
     * Each call builds a new DecAdjRecordSpiServiceImpl, so callers share no instance.
     */
    static IDecAdjRecordSpiService get() {
        return new DecAdjRecordSpiServiceImpl();
    }

    /**
     * 按组织分配终止定调薪记录，参数 data：[{assignmentId, endDate}]
     */
    Map<String, Object> terminateByAssignment(Map<String, Object> param);
}
