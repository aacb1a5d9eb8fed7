package com.pax.poslink;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSetting {
    public enum LOGLEVEL {ERROR, DEBUG};
    private static boolean loggable = true;
    private static Level level = Level.INFO;
    /**
     * Output path.
     */
    private static String outputPath = ".";
    /**
     * Log file name.
     */
    private static String logFileName = "POSLog";


    private static String logDays = "30";


    /**
     * Whether any log setting has been changed.
     */
    private static boolean customized = false;
    private static Logger logger = Logger.getLogger("POSLink");
    private static boolean needConfigure = false;

    static {
        logger.setLevel(level);
    }

	/*************************************************************************************************
      "log parameter setting" methods
	*************************************************************************************************/

    /**
     * set whether to turn on log switch.
     * default is on.
     *
     * @param loggable is true means on,otherwise means off
     * @return @code true indicates success
     */
    public static synchronized boolean setLogMode(boolean loggable) {
        LogSetting.customized = true;
        LogSetting.loggable = loggable;

        if (loggable) {
            logger.setLevel(LogSetting.level);
        } else {
            logger.setLevel(Level.OFF);
        }
        return true;
    }

    /**
     * indicates whether logging is on.
     *
     * @return true means logging is on
     */
    public static synchronized boolean isLoggable() {
        return loggable;
    }

    /**
     * sets the log level.
     *
     * @param level to be set.<br>
     *              legal values are:<br>
     *              @code ERROR indicates show errors only<br>
     *              @code DEBUG indicates show debug information, the default value
     * @return @code true indicates the level was set correctly<br>
     * @code false indicates not.
     */
    public static synchronized boolean setLevel(LOGLEVEL level) {
        LogSetting.customized = true;
        switch (level) {
            case ERROR:
                LogSetting.level = Level.SEVERE;
                break;
            case DEBUG:
                LogSetting.level = Level.INFO;
                break;
            default:
                return false;
        }
        if (loggable) {
            logger.setLevel(LogSetting.level);
        }
        return true;
    }

    /**
     * Get the log level
     *
     * @return  LOGLEVEL.ERROR,
     * 			LOGLEVEL.DEBUG
     *
     */
    public static synchronized LOGLEVEL getLevel() {
        if (level .equals(Level.SEVERE))
            return LOGLEVEL.ERROR;
        else if (level .equals(Level.INFO))
            return LOGLEVEL.DEBUG;
        else
            return LOGLEVEL.DEBUG;
    }

    /**
     * sets the path to save log file.
     * default value is ".".
     *
     * @param path indicates the outputPath to be set
     * @return @code true indicates the outputPath was set correctly
     * @code false indicates the path is null or empty.
     */
    public static synchronized boolean setOutputPath(String path) {
        LogSetting.customized = true;
        if (null == path || 0 == path.length()) {
            return false;
        }

        if (!LogSetting.outputPath.equals(path)){
            LogSetting.setIsNeedConfigure(true);
        }
        LogSetting.outputPath = path;
        return true;
    }

    /**
     * get outputPath
     *
     * local outputPath
     */
    public static synchronized String getOutputPath() {
        return outputPath;
    }

    /**
     * sets max retain days log file.
     * default value is 30.
     * 
     * @param days to be set
     * @return true if set successfully otherwise false when days is invalid.
     */
    public static synchronized boolean setLogDays(String days) {
        LogSetting.customized = true;
        int d = 0;
        try {
            d = Integer.parseInt(days);
        } catch (NumberFormatException e) {
            Log.exceptionLog(e);
            return false;
        }
        if (d < -1)
            return false;
        LogSetting.logDays = days;
        return true;
    }


    /**
     * get log file name
     * default value POSLog
     *
     */
    public static String getLogFileName() {
        return logFileName;
    }

    /**
     * set log file name
     * default value POSLog
     *
     */
    public static boolean setLogFileName(String logFileName) {
        LogSetting.customized = true;
        if (null == logFileName || 0 == logFileName.length()) {
            return false;
        }
        if(!LogSetting.logFileName.equals(logFileName)){
            LogSetting.setIsNeedConfigure(true);
        }
        LogSetting.logFileName = logFileName;
        return true;
    }

    /**
     * get log days
     * default value 30;
     * 
     */
    public static synchronized String getLogDays() {
        return logDays;
    }

    static boolean isCustomized() {
        return customized;
    }

    public static boolean isIsNeedConfigure() {
        return needConfigure;
    }

    public static void setIsNeedConfigure(boolean isNeedConfigure) {
        LogSetting.needConfigure = isNeedConfigure;
    }
}
