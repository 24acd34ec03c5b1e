/*
 * Null-safe readers for data-object values and id texts.
 */
package kd.mmc.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    /**
     * True when the text is not a positive long id: null, "", "0", "null" or any other text that
     * does not parse as a number above zero.
     */
    public static boolean isNullStringOr0Long(String value) {
        if (value == null) {
            return true;
        }
        try {
            return Long.parseLong(value.trim()) <= 0L;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * The field of the object as text, or null when the object is null.
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String field) {
        return obj == null ? null : obj.getString(field);
    }
}
