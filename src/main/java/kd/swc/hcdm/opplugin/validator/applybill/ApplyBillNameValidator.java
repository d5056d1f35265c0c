/*
 * On submit or submit-and-effect, rejects apply bills whose name is blank or already used by
 * another stored apply bill. One query fetches every stored bill whose name matches any name in
 * the batch. The results are grouped by name, and each bill is checked against its group, skipping
 * its own record.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ApplyBillNameValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 单据为空不执行校验逻辑
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        String operateKey = this.getOperateKey();

        // 单据重名校验
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_applybill");
        // Any other operation key skips the name check entirely.
        if ("submit".equals(operateKey) || "submiteffect".equals(operateKey)) {
            List<String> billNames =
                Arrays.stream(dataEntities).map(obj -> obj.getDataEntity().getString("billname"))
                    .collect(Collectors.toList());
            // Blank names are included in the IN filter too, but those bills are rejected below
            // before any lookup.
            QFilter qFilter = new QFilter("billname", "in", billNames);
            DynamicObject[] billObjs = serviceHelper.queryOriginalArray("id,billname", new QFilter[] {qFilter});
            Map<String, List<DynamicObject>> billMap =
                Arrays.stream(billObjs).collect(Collectors.groupingBy(key -> key.getString("billname")));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                String billName = dataEntity.getDataEntity().getString("billname");
                // 【单据名称】 空值已存在，请输入其他值。
                if (StringUtils.isBlank(billName)) {
                    String msg =
                        ResManager.loadKDString("“单据名称” 空值已存在，请输入其他值。", "DecAdjCommonValidator_2", "swc-hcdm-opplugin",
                            new Object[0]);
                    addErrorMessage(dataEntity, msg);
                    continue;
                }
                List<DynamicObject> sameNameBills = billMap.get(billName);
                if (CollectionUtils.isNotEmpty(sameNameBills)) {
                    for (DynamicObject sameNameBill : sameNameBills) {
                        // A stored record with the same id as the bill is the bill itself and is
                        // not a conflict. The first record with a different id reports the
                        // duplicate once, then the loop stops.
                        if (sameNameBill.getLong("id") == (long) dataEntity.getBillPkId()) {
                            continue;
                        } 
                        // 【单据名称】 值 “%1$s” 已存在，请输入其他值。
                        String msg = ResManager.loadKDString("“单据名称” 值 “%1$s” 已存在，请输入其他值。", "DecAdjCommonValidator_1", "swc-hcdm-opplugin", new Object[0]);
                        addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, billName));
                        break;
                    }
                }
            }
        }
    }
}
