package jp.co.velralio.tamago.clicker.controller.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    public static String formatCaretWithNewLine(String inString) {
        String outString = inString;
        if (inString != null) {
            outString = inString.replaceAll("\\^", "\n");
        }
        return outString;
    }

    public static String formatDouble(final double value, final int decimals) {

        final StringBuilder pattern = new StringBuilder();
        final int patternSize;
        final String formattedString;

        if (decimals == 0) {
            /// Initialize pattern size.
            patternSize = 1;

            /// Initialize stream.
            pattern.append(new char[patternSize]);

            /// Set decimal separator.
            pattern.setCharAt(0, '#');
        } else {
            /// Initialize pattern size.
            patternSize = Math.abs(decimals) + 2;

            /// Initialize stream.
            pattern.append(new char[patternSize]);

            /// Set decimal separator.
            pattern.setCharAt(0, '#');
            pattern.setCharAt(1, '.');

            for (int i = 2; i < pattern.length(); i++) {
                pattern.setCharAt(i, '#');
            }
        }

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.JAPAN);

        DecimalFormat formatter = new DecimalFormat(pattern.toString(), symbols);
        formatter.setRoundingMode(RoundingMode.FLOOR);
        formatter.setMinimumIntegerDigits(1);

        formattedString = formatter.format(value);

        return formattedString;
    }

    public static String formatQuotesWithUnicode(String inString) {
        String outString = inString;
        if (inString != null) {
            outString = inString.replace("\"", "\\u0022");
        }
        return outString;
    }

    public static String getStringAfterFirstDelimiter(final String inputString,
                                                      final String delimiterString) {
        String s = "";
        if (((null != inputString) && (null != delimiterString)) &&
                (!delimiterString.isEmpty())) {
            int index = inputString.indexOf(delimiterString);
            if (0 <= index) {
                String subString = inputString.substring(index + delimiterString.length());
                s = new String(subString);
            }
        }
        return s.trim();
    }

    public static String getStringFirstToken(final String inputString,
                                             final String delimiterString) {
        String s = inputString;
        if (((null != inputString) && (null != delimiterString)) &&
                (!delimiterString.isEmpty())) {
            int index = inputString.indexOf(delimiterString);
            if (0 <= index) {
                String subString = inputString.substring(0, index);
                s = new String(subString);
            }
        }

        if (s != null) {
            return s.trim();
        }

        return "";
    }

    public static boolean isValidString(final String inputString) {
        return (null != inputString) && (!inputString.isEmpty());
    }

    /**
     * Checks if a string is not null and not empty after trimming.
     */
    public static boolean isValidStringTrimmed(final String inputString) {

        return (null != inputString) && (!inputString.trim().isEmpty());
    }

    public static String removeCaretAndNewLine(String inString) {
        String outString = inString;
        if (inString != null) {
            outString = inString.replaceAll("\\^", ""); /// Remove caret.
            outString = outString.replaceAll("\n", ""); /// Remove newline.
        }
        return outString;
    }

    public static String removeComma(String inString) {
        if (inString == null) {
            return null;
        }
        return inString.replace(",", "");
    }
}
