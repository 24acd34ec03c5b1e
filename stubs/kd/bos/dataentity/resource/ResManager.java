/*
 * Stand-in for the platform's multi-language text resources. Without resource bundles the
 * text given by the caller is the text, returned unchanged (also when it is empty).
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return text;
    }
}
