/*
 * Empty checks by type: blank text, a null or zero Long, a null or element-less collection, and a
 * null DynamicObject each count as empty.
 */
package kd.bd.macc.common.utils;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 空值判断
 */
public class CadEmptyUtils {

    /** null or blank text */
    public static boolean isEmpty(String value) {
        return StringUtils.isBlank(value);
    }

    /** null or 0 */
    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    /** null or no element */
    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    /**
     * Only null counts here; an object whose fields are all unset still reads as not empty.
     */
    public static boolean isEmpty(DynamicObject value) {
        return value == null;
    }
}
