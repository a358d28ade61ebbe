/*
 * Stand-in for the business platform's log, handing on to SLF4J: {} placeholders, and a
 * Throwable as the last argument is logged with its stack trace.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }
}
