package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.Map;

import kd.swc.hcdm.business.application.sdkservice.AdjFileInfoSpiServiceImpl;

/**
 * Salary adjustment file services of the salary adjustment application.
 */
public interface IAdjFileInfoSpiService {

    static IAdjFileInfoSpiService get() {
        return new AdjFileInfoSpiServiceImpl();
    }

    /**
     * Saves salary adjustment files, or only validates them when `onlyvalidate` is "true".
     *
     * @param param `data`: one map of file fields per file, `_uniquecode` identifying it to the caller
     * @return `success`, `message`, and `data`: per file `_uniquecode`, `success`, `modifyOrNew`
     *         ("new" or "change") and `message`
     */
    Map<String, Object> saveAdjFile(Map<String, Object> param);
}
