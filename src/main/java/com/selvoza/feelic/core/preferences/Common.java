package com.selvoza.feelic.core.preferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {

    public static String USERNAME_PATTERN = "^([a-zA-Z0-9._-]{3,16})$";
    public static String PASSWORD_PATTERN = "^[a-zA-Z0-9._-]{3,18}$";
    public static String EMAIL_PATTERN = "^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$";
    /**
     * The {2,10} repeats the whole group, so any name of at least two letters matches, however
     * long.
     */
    public static String FIRSTNAME_PATTERN = "^([A-Za-z]+(?:\\s[A-Za-z]+)*){2,10}$";
    public static String LASTNAME_PATTERN = "^([A-Za-z]+(?:\\s[A-Za-z]+)*){2,10}$";
    public static String EMPTY_PATTERN = "^$";
    public static String NAME_PATTERN = "^([A-Za-z]+(?:\\s[A-Za-z]+)*){4,20}$";




    /**
     * Matches the whole text against format, compiling it again on each call; null text returns
     * false.
     */
    public static boolean checkInput(String text, String format) {
        boolean result = false;

        if (text == null) {
            return false;
        }

        Pattern pattern = Pattern.compile(format);
        Matcher matcher = pattern.matcher(text);

        result = matcher.matches();

        return result;
    }
}
