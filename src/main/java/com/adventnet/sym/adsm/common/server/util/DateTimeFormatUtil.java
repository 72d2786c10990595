/*
 * Finds which of a fixed list of date/time patterns a string parses under, using java.time and
 * trying the patterns in list order.
 */
package com.adventnet.sym.adsm.common.server.util;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class DateTimeFormatUtil {
    public static final List<String> SUPPORTED_FORMATS = Arrays.asList("MM-dd-yyyy", "yyyy/MM/dd", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd hh:mm:ss a");

    private DateTimeFormatUtil(){

    }

    /**
     * Returns the first pattern, in SUPPORTED_FORMATS order, that parses dateStr, or an empty
     * Optional if none does. When several patterns parse the string, the list order decides which
     * one wins.
     */
    public static Optional<String> findFirstMatchingFormat(String dateStr) {
        return SUPPORTED_FORMATS
                .stream()
                .filter(format -> isParseable(dateStr, format))
                .findFirst();
    }

    public static boolean isParseable(String dateStr, String dateTimeFormat) {
        try {
            // parse fails unless the whole string matches the pattern. Any exception, including
            // one from a null string or a malformed pattern, is reported as false.
            DateTimeFormatter.ofPattern(dateTimeFormat).parse(dateStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
