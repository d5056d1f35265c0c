/*
 * Stand-in for the host platform's data entity base class, written from its callers in this project.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
