/*
 * Rebuilds objects that were kept as text in a table cell (for example the replacement structure
 * of a requirement), from their JSON form.
 */
package kd.mmc.mrp.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;

public class SerializableUtils {

    private SerializableUtils() {
    }

    /**
     * The object of the given type read from its JSON text; null or blank text gives null.
     */
    public static <T> T fromSerializedString(String text, Class<T> type) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        return JSON.parseObject(text, type);
    }
}
