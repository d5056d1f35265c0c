/*
 * Stand-in for the host platform's prepare-fields event, written from its callers in this project.
 * The stand-in loads every field of a row, so the keys only tell what the plug-ins read.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
