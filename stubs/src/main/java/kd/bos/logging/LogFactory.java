/*
 * Stand-in for the host platform's log factory, written from its callers in this project: it writes
 * through java.util.logging, filling {} placeholders; a throwable as the last argument is logged
 * with its stack.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                log(logger, Level.FINE, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(logger, Level.SEVERE, message, args);
            }
        };
    }

    private static void log(Logger logger, Level level, String message, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        for (int at = message.indexOf("{}"); at >= 0 && argIndex < args.length; at = message.indexOf("{}", from)) {
            text.append(message, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        Object last = args.length > 0 ? args[args.length - 1] : null;
        logger.log(level, text.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
