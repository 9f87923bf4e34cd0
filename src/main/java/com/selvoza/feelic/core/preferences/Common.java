package com.selvoza.feelic.core.preferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {

    public static String USERNAME_PATTERN = "^([a-zA-Z0-9._-]{3,16})$";
    public static String PASSWORD_PATTERN = "^[a-zA-Z0-9._-]{3,18}$";
    public static String EMAIL_PATTERN = "^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$";
    /**
     * Words of letters with single spaces between them, however long: a first or last name needs a
     * word of two letters or more, a full name three letters more than it has words. Each is
     * checked without backtracking over the ways a word can be split.
     */
    public static String FIRSTNAME_PATTERN = "^(?=[\\s\\S]*[A-Za-z]{2})[A-Za-z]+(?:\\s[A-Za-z]+)*$";
    public static String LASTNAME_PATTERN = "^(?=[\\s\\S]*[A-Za-z]{2})[A-Za-z]+(?:\\s[A-Za-z]+)*$";
    public static String EMPTY_PATTERN = "^$";
    public static String NAME_PATTERN = "^(?=(?:[\\s\\S]*?[A-Za-z](?=[A-Za-z])){3})[A-Za-z]+(?:\\s[A-Za-z]+)*$";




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
