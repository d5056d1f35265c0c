package kd.sdk.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The display name of an enum constant, in the user's language.
 */
public class EnumName {

    private final String text;

    private final String key;

    public EnumName(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public String getDescription() {
        return ResManager.loadKDString(text, key, "swc-hcdm-business");
    }
}
