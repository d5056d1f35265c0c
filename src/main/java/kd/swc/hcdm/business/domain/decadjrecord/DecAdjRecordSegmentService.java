/*
 * Keeps the salary-calculation segments of adjustment records in step with the records. Saving
 * first deletes every segment of the given records, then re-reads the records and writes one
 * segment for each record that has a salary file in salaryFileMap. Deleting on its own removes the
 * segments by record id.
 */
package kd.swc.hcdm.business.domain.decadjrecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪记录分段：把定调薪记录按生效区间写入所匹配薪资档案的定调薪分段，供薪资核算取数
 */
public class DecAdjRecordSegmentService {

    /**
     * One helper on the segment entity is shared by the save path and the delete path.
     */
    private final SWCDataServiceHelper segmentHelper = new SWCDataServiceHelper("hsas_decadjsegment");

    /**
     * 重建记录的分段：先删除记录原有分段，再按记录当前的区间与金额为匹配到薪资档案的记录生成分段
     */
    public void processForSaveAdjRecord(DynamicObject[] records, Map<Long, DynamicObject> salaryFileMap) {
        // Deleting first means a save rebuilds the segments instead of adding duplicates, and a
        // record that has lost its salary file ends up with no segment.
        processForDelAdjRecord(records);
        List<Long> recordIds = Arrays.stream(records).map(record -> record.getLong("id")).collect(Collectors.toList());
        // 按保存后的记录生成分段
        DynamicObject[] savedRecords = new SWCDataServiceHelper("hcdm_decadjrecord").query(
                "id,standarditem,startdate,enddate,amount", new QFilter[] {new QFilter("id", "in", recordIds)});
        List<DynamicObject> segments = new ArrayList<>(records.length);
        // The stored rows, not the objects passed in, supply the period and amount; ids not found
        // in storage get no segment.
        for (DynamicObject record : savedRecords) {
            DynamicObject salaryFile = salaryFileMap.get(record.getLong("id"));
            if (salaryFile == null) {
                continue;
            }
            DynamicObject segment = segmentHelper.generateEmptyDynamicObject();
            segment.set("salaryfile", salaryFile);
            segment.set("decadjrecordid", record.getLong("id"));
            segment.set("standarditem", record.getLong("standarditem.id"));
            segment.set("startdate", record.getDate("startdate"));
            segment.set("enddate", record.getDate("enddate"));
            segment.set("amount", record.getBigDecimal("amount"));
            segments.add(segment);
        }
        if (!segments.isEmpty()) {
            segmentHelper.save(segments.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除记录的分段
     */
    public void processForDelAdjRecord(DynamicObject[] records) {
        List<Long> recordIds = Arrays.stream(records).map(record -> record.getLong("id")).collect(Collectors.toList());
        // An empty id list skips the delete call entirely.
        if (!recordIds.isEmpty()) {
            segmentHelper.deleteByFilter(new QFilter[] {new QFilter("decadjrecordid", "in", recordIds)});
        }
    }
}
