/*
 * Stand-in for the host platform's operation message, written from its callers in this project.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    String getErrorLevel();
}
