/*
 * Reuses DecAdjRecordCommonOp but registers no validators, because onAddValidators is overridden
 * as empty.
 */
package kd.swc.hcdm.opplugin.decadjrecord.sync;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hcdm.opplugin.decadjrecord.DecAdjRecordCommonOp;

/**
 * 变动记录同步保存，不添加校验器
 */
public final class DecAdjRecordSyncSaveOp extends DecAdjRecordCommonOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
    }

}
