/*
 * Fails every coefficient whose coefficient table the current user cannot reach through org
 * permissions on hcdm_coefficient. It collects the non-zero table ids and reads the permitted
 * orgs. Unless all orgs are permitted, it queries hcdm_coefficienttab for those ids, limited by
 * the base-data org filter. Any record whose table id is absent from the result gets a fatal
 * error.
 */
package kd.swc.hcdm.opplugin.validator.coefficient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 校验系数表所属组织是否有权限
 */
public class CoefficientPermissionValidator extends SWCDataBaseValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		List<Long> coeTableIds = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			long coeTableId = data.getLong("coefficienttab.id");
			// A table id of 0 is never queried, so such a record always fails unless the user
			// holds all-org permission.
			if (coeTableId != 0L) {
				coeTableIds.add(coeTableId);
			}
		}

		// 验证是否有负责组织权限
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(this.getCheckRightAppId("0VO5EV13=I9W"), "hcdm_coefficient");
		// All-org permission passes every record without querying the tables.
		if (permOrgs.hasAllOrgPerm()) {
			return;
		}

		List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
		// Restricts the table query to tables visible to the permitted orgs, so a table that
		// exists but falls outside them fails just like a missing one.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("hcdm_coefficienttab", hasPermOrgs, true);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_coefficienttab");
		DynamicObject[] tables = helper.queryOriginalArray("id", new QFilter[] {new QFilter("id", "in", coeTableIds), baseDataFilter});
		Set<Long> tableIdSet = Arrays.stream(tables).map(item -> item.getLong("id")).collect(Collectors.toSet());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			long tableId = dataEntity.getDataEntity().getLong("coefficienttab.id");
			// Each record is checked on its own, so several records sharing one table pass or fail
			// together.
			if (!tableIdSet.contains(tableId)) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("薪酬标准系数表数据不存在或者无薪酬标准系数表权限。",
					"CoefficientPermissionValidator_0", "swc-hcdm-opplugin"));
			}
		}
	}
}
