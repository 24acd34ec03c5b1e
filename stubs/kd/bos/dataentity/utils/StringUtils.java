/*
 * Stand-in for the platform's string helpers, with the semantics of commons-lang.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(CharSequence s) {
        return org.apache.commons.lang.StringUtils.isBlank(s == null ? null : s.toString());
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang.StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean startsWith(String s, String prefix) {
        return org.apache.commons.lang.StringUtils.startsWith(s, prefix);
    }
}
