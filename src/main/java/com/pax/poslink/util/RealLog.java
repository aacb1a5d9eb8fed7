/*
 * Logging backend: configure the output, prune old logs, then write records.
 */
package com.pax.poslink.util;

public interface RealLog {

    void configure();

    void deleteExpiredLog();

    void error(String message);

    void error(String message, Throwable throwable);

    void info(String message);
}
