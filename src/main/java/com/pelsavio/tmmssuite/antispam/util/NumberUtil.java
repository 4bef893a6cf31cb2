/*
 * Cleans phone number strings for comparison while leaving the unknown-number placeholder exactly
 * as it is.
 */
package com.pelsavio.tmmssuite.antispam.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** *
* NumberUtil holds helpers for contact number strings.
*/
public class NumberUtil {
    public static String normalizeNumber(String number) {
        if (!number.equals(AppConfig.getUnknownNumberText())) {
            // Removes every non-digit, for example "+1 (555) 010-9999" becomes "15550109999".
            Pattern pattern = Pattern.compile("\\D");
            Matcher matcher = pattern.matcher(number);
            number = matcher.replaceAll("");
        }
        return number;
    }
    
    public static String lastDigits(String number, int n) {
        // Keeps the last n digits after normalizing, for example n = 7 gives "0109999"; a number
        // shorter than n is returned whole.
        if (!number.equals(AppConfig.getUnknownNumberText())) {
            number = normalizeNumber(number);
            int length = number.length();
            if (length >= n) {
                number = number.substring(length - n);
            }
        }
        return number;
    }
}
