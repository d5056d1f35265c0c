/*
 * Stand-in for the host platform's value holder, written from its callers in this project: an
 * out-parameter of OperateOption.tryGetVariableValue.
 */
package kd.bos.dataentity;

public class RefObject<T> {

    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
