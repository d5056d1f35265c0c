package kd.swc.hcdm.opplugin.decadjrecord.file.adj;

import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 调薪定薪记录-文件保存操作插件
 */
public class DecAdjRecordFileAdjSaveOp extends SWCCoreBaseBillOp {

}
