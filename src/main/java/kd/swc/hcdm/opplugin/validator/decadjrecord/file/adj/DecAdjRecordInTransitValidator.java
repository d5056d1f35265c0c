/*
 * Blocks saving decision records of hcdm_decadjrecord or hcdm_decadjrecord_his while an
 * in-progress bill already covers the same adjustment. The unique code built from adjustment file
 * id, standard item id and start date groups the records into one check param per code. The params
 * are sent as one list to DecAdjInTransitCheckHelper, and the results are mapped back by list
 * position. A record that is in transit is reported with its apply bill numbers. Candidate bill
 * numbers are reported only when no apply bill is listed. Setting the option swcSkipSaveCheck to
 * "true" skips the whole check.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord.file.adj;

import com.google.common.base.Joiner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckResult;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadj.check.DecAdjInTransitCheckHelper;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;

/**
 * 定调薪明细在途校验
 */
public class DecAdjRecordInTransitValidator extends AbstractHRBizRuleBaseValidator {

	/**
	 * Only these two entity keys are checked; any other entity returns at once.
	 */
	private static final Set<String> needAddValidatorEntitySet = ImmutableSetUtil.of("hcdm_decadjrecord","hcdm_decadjrecord_his");

	@Override
	public void validate() {
		if(!needAddValidatorEntitySet.contains(getEntityKey())){
			return;
		}
		// The default is "false", and any value other than exactly "true" lets the check run.
		String isIgnore = getOption().getVariableValue("swcSkipSaveCheck","false");
		if("true".equals(isIgnore)){
			return ;
		}
		checkInTransit(getDataEntities());
	}

	private void checkInTransit(ExtendedDataEntity[] dataEntities){
		// Keyed by unique code, so records sharing file, item and start date collapse into one
		// param. They are all matched later against the same result.
		Map<String, DecAdjInTransitCheckParam> inTransitCheckParamMap = getInTransitCheckParam(dataEntities);
		if(inTransitCheckParamMap.isEmpty()){
			return;
		}

		// Records the position of each code in the param list. Result i is read back as the answer
		// for param i: with codes k1 and k2 at positions 0 and 1, the result for k2 is
		// results.get(1).
		Map<String,Integer> paramMapIndex = new HashMap<>(inTransitCheckParamMap.size());
		List<DecAdjInTransitCheckParam> inTransitCheckParams = new ArrayList<>(inTransitCheckParamMap.size());
		int index = 0;
		for(Map.Entry<String, DecAdjInTransitCheckParam> mapEntry: inTransitCheckParamMap.entrySet()){
			paramMapIndex.put(mapEntry.getKey(),index++);
			inTransitCheckParams.add(mapEntry.getValue());
		}

		List<DecAdjInTransitCheckResult> inTransitCheckResults = DecAdjInTransitCheckHelper.inTransitCheckForDecAdjRecord(inTransitCheckParams);

		// In this pattern, {0} is the file number, {1} the employee name, {2} the employee number
		// and {3} the comma-joined bill numbers.
		String repeatOldBillMessage = ResManager.loadKDString("档案编号（{0}）: {1}（{2}） 在单据编号（{3}）员工定调薪申请单中已有正在进行中的定调薪。",
			"DecAdjApprBaseValidator_4",
			"swc-hcdm-opplugin",
			new Object[0]);
		// Used instead of the pattern above when the record has no adjfilev; it takes the same
		// arguments and leaves out {0}.
		String nonFileRepeatOldBillMessage = ResManager.loadKDString("{1}（{2}） 在单据编号（{3}）员工定调薪申请单中已有正在进行中的定调薪。",
			"DecAdjApprBaseValidator_9",
			"swc-hcdm-opplugin",
			new Object[0]);

		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject data = dataEntity.getDataEntity();
			String adjFileNumber = data.getString("adjfile.number");
			String empName = data.getString("employee.name");
			String empNumber = data.getString("employee.empnumber");
			long itemId = data.getLong("standarditem.id");
			Date startDate = data.getDate("startdate");
			Long adjFileId = data.getLong("adjfile.id");
			// Rebuilt from the same three fields used in getInTransitCheckParam, so the lookup
			// finds the key built for this record. The employee is not part of the key.
			String uniqueCode = CommonHcdmBizHelper.getUniqueCode(adjFileId,itemId,startDate);
			Integer inTransitIndex = paramMapIndex.get(uniqueCode);
			if(inTransitIndex != null){
				DecAdjInTransitCheckResult result = inTransitCheckResults.get(inTransitIndex);
				if(result.isInTransit()){
					Map<String, List<String>> billEntityBillNoMap = result.getBillEntityBillNoMap();
					List<String> billNos = billEntityBillNoMap.get("hcdm_applybill");
					// A non-zero adjfilev id selects the message that includes the file number.
					boolean isUseFile = data.getLong("adjfilev.id") != 0;
					// Apply bills take precedence. Candidate decision bills are reported only when
					// the hcdm_applybill list is null or empty.
					if(billNos != null && !billNos.isEmpty()){
						String formatMsg = isUseFile ?
							MessageFormat.format(repeatOldBillMessage, adjFileNumber, empName, empNumber,Joiner.on(",").join(billNos))
							:MessageFormat.format(nonFileRepeatOldBillMessage, adjFileNumber, empName, empNumber,Joiner.on(",").join(billNos));
						addMessage(dataEntity,formatMsg);
					}else{
						List<String> candidateBillNos = billEntityBillNoMap.get("hcdm_canddecapprbill");
						if(candidateBillNos != null && !candidateBillNos.isEmpty()){
							String formatMsg = HCDMErrInfoEnum.ADJ_APPR_BILL_EMPLOYEE_EXISTS_CANDIDATE.getMsg(new Object[]{empName, empNumber,  Joiner.on(",").join(candidateBillNos)});
							addMessage(dataEntity,formatMsg);
						}
					}
				}
			}
		}
	}

	/**
	 * Fills each param with the adjustment file id, employee id and employee number. The standard
	 * item and start date only shape the map key and are not set on the param.
	 */
	private Map<String, DecAdjInTransitCheckParam> getInTransitCheckParam(ExtendedDataEntity[] dataEntities) {
		Map<String, DecAdjInTransitCheckParam> matchParam = new HashMap<>(16);
		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject data = dataEntity.getDataEntity();
			DecAdjInTransitCheckParam param = new DecAdjInTransitCheckParam();
			Long adjFileId = data.getLong("adjfile.id");
			Long employeeId = data.getLong("employee.id");
			long itemId = data.getLong("standarditem.id");
			Date startDate = data.getDate("startdate");
			String uniqueCode = CommonHcdmBizHelper.getUniqueCode(adjFileId,itemId,startDate);
			param.setAdjFileBoId(adjFileId);
			param.setEmployeeId(employeeId);
			param.setEmpNumber(data.getString("employee.empnumber"));
			// A later record with the same code overwrites the earlier param, so the last one in
			// batch order is sent.
			matchParam.put(uniqueCode,param);
		}
		return matchParam;
	}

}
