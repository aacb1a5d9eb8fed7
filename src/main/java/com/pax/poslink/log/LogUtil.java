package com.pax.poslink.log;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps card numbers out of the log: a run of 13 to 19 digits keeps its first six and last four
 * digits and the rest is masked.
 */
public class LogUtil {
    private static final Pattern CARD_NUMBER = Pattern.compile("(?<!\\d)(\\d{6})(\\d{3,9})(\\d{4})(?!\\d)");

    public static String filterLog(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = CARD_NUMBER.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            StringBuilder mask = new StringBuilder();
            for (int i = 0; i < matcher.group(2).length(); i++) {
                mask.append('*');
            }
            matcher.appendReplacement(sb, matcher.group(1) + mask + matcher.group(3));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static String receiveMsgFilter(String message) {
        return filterLog(message);
    }

    /**
     * Logs the requests of a multiple-commands message as they were before their Base64 encoding.
     */
    public static void addRequestToCache(ArrayList<String> requests) {
        for (int i = 0; i < requests.size(); i++) {
            LogStaticWrapper.getLog().v(String.format("Send Message Before Encode(%s) =", i + 1)
                    + filterLog(Log.convert2Hex(requests.get(i))));
        }
    }
}
