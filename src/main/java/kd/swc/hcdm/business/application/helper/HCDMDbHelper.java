/*
 * Static helpers for raw SQL: placeholder lists for IN clauses and a positional query passthrough.
 */
package kd.swc.hcdm.business.application.helper;

import java.util.Collections;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;

/**
 * 调薪应用的原生SQL查询工具
 */
public final class HCDMDbHelper {

    private HCDMDbHelper() {
    }

    /**
     * 生成 in 条件的参数占位符，如 (?,?,?)
     */
    public static String getFidHolder(int size) {
        // Size 3 gives "(?,?,?)"; size 0 gives "()".
        return "(" + String.join(",", Collections.nCopies(size, "?")) + ")";
    }

    /**
     * 按位置参数执行查询，调用方负责关闭结果集
     */
    public static DataSet queryDataSet(String sql, Object[] params) {
        return DB.queryDataSet(sql, params);
    }
}
