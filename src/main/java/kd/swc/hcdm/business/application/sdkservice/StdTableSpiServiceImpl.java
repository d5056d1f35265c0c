package kd.swc.hcdm.business.application.sdkservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准表服务实现
 */
public class StdTableSpiServiceImpl implements IStdTableSpiService {

    @Override
    public Map<Long, List<Long>> getSalaryItemIds(List<Long> stdTableVids) {
        Map<Long, List<Long>> result = new HashMap<>(stdTableVids.size());
        if (stdTableVids.isEmpty()) {
            return result;
        }
        DynamicObject[] stdTables = new SWCDataServiceHelper("hcdm_salarystandard").query("id,stditementry.salarystditem",
                new QFilter[]{new QFilter("id", "in", stdTableVids)});
        for (DynamicObject stdTable : stdTables) {
            List<Long> itemIds = new ArrayList<>(10);
            for (DynamicObject itemEntry : stdTable.getDynamicObjectCollection("stditementry")) {
                long itemId = itemEntry.getLong("salarystditem.id");
                if (itemId != 0L) {
                    itemIds.add(itemId);
                }
            }
            result.put(stdTable.getLong("id"), itemIds);
        }
        return result;
    }
}
