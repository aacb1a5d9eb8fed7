package com.pax.gl.extprinter.impl;

import java.util.regex.Pattern;

/**
 * RegexUtils.
 */
class RegexUtils {

    /**
     * @return true when the whole input matches the regex.
     */
    static boolean matches(String input, String regex) {
        return Pattern.matches(regex, input);
    }
}
