/*
 * Stand-in for the host platform's operation option, written from its callers in this project:
 * one set of string variables shared by a whole operation.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.containsKey(key) ? variables.get(key) : defaultValue;
    }

    /** True and {@code out} set when the variable is present; {@code out} untouched otherwise. */
    public boolean tryGetVariableValue(String key, RefObject<String> out) {
        if (!variables.containsKey(key)) {
            return false;
        }
        out.setValue(variables.get(key));
        return true;
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
