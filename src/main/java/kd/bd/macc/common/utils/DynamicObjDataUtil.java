package kd.bd.macc.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe reads of one property: the object may be null, and a property it does not hold reads
 * as null (false for booleans).
 */
public class DynamicObjDataUtil {

    public static Object getDynamicObjectData(DynamicObject obj, String property) {
        // The property is checked first, so a property the entity lacks is never read.
        return obj == null || !obj.containsProperty(property) ? null : obj.get(property);
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String property) {
        // The value is converted only when it is non-null, so null stays null instead of becoming
        // text.
        return getDynamicObjectData(obj, property) == null ? null : obj.getString(property);
    }

    /** null when the value is no DynamicObject */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String property) {
        Object value = getDynamicObjectData(obj, property);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String property) {
        // An absent value and a stored false both read as false.
        return getDynamicObjectData(obj, property) != null && obj.getBoolean(property);
    }

    public static Date getDynamicObjectDateData(DynamicObject obj, String property) {
        return getDynamicObjectData(obj, property) == null ? null : obj.getDate(property);
    }

    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String property) {
        return getDynamicObjectData(obj, property) == null ? null : obj.getBigDecimal(property);
    }

    /** The primary key as Long, 0 for no object. */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        // Gives 0L, never null, for a null object, so CadEmptyUtils.isEmpty(Long) treats both the
        // same.
        return obj == null ? 0L : obj.getLong("id");
    }
}
