/*
 * Sends log records to one file per day and removes day files older than the configured number of
 * days. configure attaches a file handler for today's date. Each write first checks whether the
 * date has changed and reconfigures if so, and deleteExpiredLog prunes files at most once a day.
 * While a handler is attached, parent handlers are turned off, so records go only to the file.
 */
package com.pax.poslink.util;

import com.pax.poslink.LogSetting;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Writes the log through the "POSLink" java.util.logging logger, whose level LogSetting keeps,
 * into one file a day named after LogSetting's file name in its output path. A leading "{}" of
 * a line is replaced by the time of the record.
 */
public class JavaRealLogImpl implements RealLog {
    private static final Logger logger = Logger.getLogger("POSLink");
    private static final String DATE_PATTERN = "yyyyMMdd";
    private static final String SUFFIX = ".log";

    /**
     * Null when logging is off, when the output path is not a directory or when the file could not
     * be opened; rollIfNewDay then never reconfigures.
     */
    private FileHandler handler;
    /**
     * Date that the open handler's file is named after; it is compared against today on each
     * write.
     */
    private String handlerDate = "";
    private String lastCleanDate = "";

    @Override
    public synchronized void configure() {
        // The old handler is always removed first, so a disabled setting leaves no file handler
        // attached.
        closeHandler();
        if (!LogSetting.isLoggable()) {
            return;
        }
        File dir = new File(LogSetting.getOutputPath());
        if (!dir.isDirectory()) {
            return;
        }
        String today = today();
        try {
            // The second argument turns on appending, so reopening on the same day continues the
            // existing file.
            handler = new FileHandler(new File(dir, LogSetting.getLogFileName() + today + SUFFIX).getPath(), true);
            handler.setEncoding("UTF-8");
            handler.setFormatter(new LineFormatter());
            logger.addHandler(handler);
            logger.setUseParentHandlers(false);
            handlerDate = today;
        } catch (IOException e) {
            handler = null;
        }
    }

    @Override
    public synchronized void deleteExpiredLog() {
        String today = today();
        if (today.equals(lastCleanDate)) {
            return;
        }
        // Set before the setting is parsed, so an unparsable or negative day count is not tried
        // again until the next date.
        lastCleanDate = today;
        int days;
        try {
            days = Integer.parseInt(LogSetting.getLogDays());
        } catch (NumberFormatException e) {
            return;
        }
        if (days < 0) {
            return;
        }
        // Files dated before this cutoff are deleted. With 7 days, a file from 8 days back is
        // deleted and one from exactly 7 days back stays.
        String oldest = new SimpleDateFormat(DATE_PATTERN, Locale.US)
                .format(new Date(System.currentTimeMillis() - days * 24L * 3600L * 1000L));
        String prefix = LogSetting.getLogFileName();
        File[] files = new File(LogSetting.getOutputPath()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.startsWith(prefix) || !name.endsWith(SUFFIX)) {
                continue;
            }
            String date = name.substring(prefix.length(), name.length() - SUFFIX.length());
            // Eight-digit dates compare correctly in string order; other names that share the
            // prefix and suffix are left alone.
            if (date.length() == DATE_PATTERN.length() && date.matches("\\d+") && date.compareTo(oldest) < 0) {
                file.delete();
            }
        }
    }

    @Override
    public void error(String message) {
        rollIfNewDay();
        logger.severe(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        rollIfNewDay();
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        logger.severe(message + System.getProperty("line.separator") + trace);
    }

    @Override
    public void info(String message) {
        rollIfNewDay();
        logger.info(message);
    }

    private synchronized void rollIfNewDay() {
        // A date change closes the previous day's file and opens today's before the record is
        // written.
        if (handler != null && !today().equals(handlerDate)) {
            configure();
        }
    }

    private void closeHandler() {
        if (handler != null) {
            logger.removeHandler(handler);
            handler.close();
            handler = null;
            // Restores the default, so records still reach parent handlers when no file handler
            // replaces this one.
            logger.setUseParentHandlers(true);
        }
    }

    private static String today() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date());
    }

    private static class LineFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            String message = record.getMessage();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(record.getMillis()));
            // Without the marker, the time is still prepended with a space.
            if (message.startsWith("{}")) {
                message = time + " " + message.substring(2);
            } else {
                message = time + " " + message;
            }
            return message + System.getProperty("line.separator");
        }
    }
}
