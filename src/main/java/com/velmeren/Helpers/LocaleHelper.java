/*
 * Holds fixed English texts for the user interface as shared string constants; the private
 * constructor stops the class from being instantiated.
 */
package com.velmeren.Helpers;

public final class LocaleHelper {
    public static final String CLOSE = "Close";
    public static final String CUSTOMER_SHARED = "Shared";
    public static final String ERROR = "Error";
    public static final String LOADING = "Loading...";
    /**
     * Ends with a newline, so any text appended after it starts on its own line.
     */
    public static final String NO_RECORDS_FOUND = "No records found.\n";
    public static final String SEARCH_ON_SERVER = "Tap to search on server";
    public static final String SEARCH_ON_SERVER_MIN_CHAR = "Enter at least 3 characters to search on server";
    public static final String WARNING = "Warning";

    private LocaleHelper() { }
}
