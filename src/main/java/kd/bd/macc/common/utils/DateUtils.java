/*
 * Default validity range for new records: midnight at the start of today in the JVM's default time
 * zone, and the fixed expiry 2999-12-31 at midnight.
 */
package kd.bd.macc.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 默认生效日期、失效日期
 */
public class DateUtils {

    /** 默认生效日期：当天零点 */
    public static Date getDefaultEffectDate() {
        Calendar today = Calendar.getInstance();
        // Rebuilding the date from year, month and day alone drops the hour, minute, second and
        // millisecond of now.
        return new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTime();
    }

    /** 默认失效日期：2999-12-31 */
    public static Date getDeFaultExpDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}
