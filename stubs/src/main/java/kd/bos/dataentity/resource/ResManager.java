/*
 * Stand-in for the host platform's resource manager, written from its callers in this project: one
 * language, so the given text is the text; arguments, when given, fill its {n} placeholders, or its
 * %s placeholders in the texts written that way.
 */
package kd.bos.dataentity.resource;

import java.util.Locale;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (!text.contains("{0}") && (text.contains("%s") || text.contains("$s"))) {
            return String.format(Locale.ROOT, text, args);
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
