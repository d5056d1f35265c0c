package kd.swc.hcdm.opplugin.salaryadjfile.sync;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hcdm.opplugin.salaryadjfile.SalaryAdjFileSaveOp;

/**
 * @Description 同步事件的定调薪保存操作
 */
public final class SalaryAdjFileSyncSaveOp extends SalaryAdjFileSaveOp {

	/**
	 * 同步保存不添加校验器
	 *
	 * @param args
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {

	}

}
