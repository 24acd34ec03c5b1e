/*
 * Maps a demand date to a 1-based day, week or month bucket counted from a base run date, and maps
 * a bucket number back to its start or end date. The three calc methods truncate both dates to
 * midnight and anchor the base at itself, its Monday or the first of its month, then clamp the
 * result to 1..MAX. getPeriodDate and getPeriodEndDate use the same anchors in reverse, so a seq
 * from calcWeekSeq passed to getPeriodDate with W gives back that week's Monday. All work uses
 * Calendar.getInstance(), so the default time zone and locale apply.
 */
package kd.mmc.mrp.utils;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期周期计算工具类
 * <p>
 * 用于根据日期和起始日期计算日/周/月序号，以及序号转日期
 */
public class ASSDatePeriodCalculator {

    /** 日序号最大值 */
    public static final int MAX_DAY_SEQ = 365;

    /** 周序号最大值 */
    public static final int MAX_WEEK_SEQ = 105;

    /** 月序号最大值 */
    public static final int MAX_MONTH_SEQ = 24;

    /** 日类型 */
    public static final String PERIOD_DAY = "D";

    /** 周类型 */
    public static final String PERIOD_WEEK = "W";

    /** 月类型 */
    public static final String PERIOD_MONTH = "M";

    private ASSDatePeriodCalculator() {
    }

    /**
     * 计算日序号
     * <p>
     * 根据基准日期，免去时分秒后，使用日期差计算得出1~365的值
     *
     * @param baseDate   基准日期（通常为rundate）
     * @param targetDate 目标日期（需求日期）
     * @return 日序号（1~365）
     */
    public static int calcDaySeq(Date baseDate, Date targetDate) {
        Date startDate = truncateDate(baseDate);
        Date target = truncateDate(targetDate);
        // 计算天数差，从0开始，需要+1得到序号
        long diffDays = daysBetween(startDate, target);
        // Example: base 2025-01-10 and target 2025-01-12 give a difference of 2 days and seq 3. A
        // target before the base gives a negative difference and is clamped to 1 below.
        int seq = (int) diffDays + 1;
        // 边界限制在1~365
        if (seq < 1) {
            return 1;
        }
        if (seq > MAX_DAY_SEQ) {
            return MAX_DAY_SEQ;
        }
        return seq;
    }

    /**
     * 计算周序号
     * <p>
     * 根据基准日期，取周一作为第1周的开始，第N周开始日期 = 周一日期 + (N-1) * 7
     *
     * @param baseDate   基准日期（通常为rundate）
     * @param targetDate 目标日期（需求日期）
     * @return 周序号（1~105）
     */
    public static int calcWeekSeq(Date baseDate, Date targetDate) {
        // 基准日期所在周的周一
        Date weekStart = getWeekMonday(baseDate);
        // 目标日期
        Date target = truncateDate(targetDate);
        // 计算天数差
        long diffDays = daysBetween(weekStart, target);
        // 每7天为一周，计算周序号
        int seq = (int) (diffDays / 7) + 1;
        // 边界限制在1~105
        if (seq < 1) {
            // Integer division truncates toward zero. Example: anchor Monday 2025-01-13 and target
            // 2025-01-22 give 9 days, 9/7 = 1, so seq is 2.
            return 1;
        }
        if (seq > MAX_WEEK_SEQ) {
            return MAX_WEEK_SEQ;
        }
        return seq;
    }

    /**
     * 计算月序号
     * <p>
     * 根据基准日期，取基准日期所在月份作为第1个月间隔为1个月，基准日期前面的月份按第1个月计
     *
     * @param baseDate   基准日期（通常为rundate）
     * @param targetDate 目标日期（需求日期）
     * @return 月序号（1~24）
     */
    public static int calcMonthSeq(Date baseDate, Date targetDate) {
        // 取基准日期所在月的1号
        Date monthStart = getMonthFirst(baseDate);
        // 目标日期
        Date target = truncateDate(targetDate);

        Calendar calStart = Calendar.getInstance();
        calStart.setTime(monthStart);
        Calendar calTarget = Calendar.getInstance();
        calTarget.setTime(target);

        // 计算月份差
        int yearDiff = calTarget.get(Calendar.YEAR) - calStart.get(Calendar.YEAR);
        int monthDiff = calTarget.get(Calendar.MONTH) - calStart.get(Calendar.MONTH);
        // Only the year and month fields count, so the day of month is ignored. Example: base
        // 2025-11-20 and target 2026-02-03 give 1*12 + (1-10) + 1 = 4.
        int seq = yearDiff * 12 + monthDiff + 1;
        // 边界限制在1~24
        if (seq < 1) {
            return 1;
        }
        if (seq > MAX_MONTH_SEQ) {
            return MAX_MONTH_SEQ;
        }
        return seq;
    }

    /**
     * 获取基准日期所在周的周一
     *
     * @param date 日期
     * @return 周一日期（时分秒归零）
     */
    public static Date getWeekMonday(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(truncateDate(date));
        // 获取星期几（Calendar.SUNDAY=1, MONDAY=2, ..., SATURDAY=7）
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // 周日向前偏移6天，其余日期直接定位到本周周一
        if (dayOfWeek == Calendar.SUNDAY) {
            // Sunday is stepped back explicitly because set(DAY_OF_WEEK, MONDAY) resolves within
            // the locale's week, and where weeks start on Sunday it would move a Sunday forward to
            // the next Monday. Example: Sunday 2025-01-19 becomes 2025-01-13.
            cal.add(Calendar.DAY_OF_MONTH, -6);
        } else {
            // For Monday through Saturday this lands on the Monday of the same week; the field
            // change is resolved when getTime is called.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        }
        return cal.getTime();
    }

    /**
     * 获取基准日期所在月的1号
     *
     * @param date 日期
     * @return 月初日期（时分秒归零）
     */
    public static Date getMonthFirst(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(truncateDate(date));
        // The time fields are already zero from truncateDate, so only the day needs resetting.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * 根据序号计算日期
     *
     * @param baseDate   基准日期（rundate）
     * @param periodType 周期类型：D日，W周，M月
     * @param seq        序号
     * @return 计算出的日期
     */
    public static Date getPeriodDate(Date baseDate, String periodType, int seq) {
        Calendar cal = Calendar.getInstance();
        if (PERIOD_DAY.equals(periodType)) {
            // 日：从基准日期开始，加(seq-1)天
            cal.setTime(truncateDate(baseDate));
            // Seq 1 returns the truncated base date itself, and seq 365 is 364 days later.
            cal.add(Calendar.DAY_OF_MONTH, seq - 1);
        } else if (PERIOD_WEEK.equals(periodType)) {
            // 周：从基准日期所在周的周一开始，加(seq-1)周
            cal.setTime(getWeekMonday(baseDate));
            // Seq is not clamped here, unlike in the calc methods, so values outside 1..MAX give
            // dates outside the usual range.
            cal.add(Calendar.DAY_OF_MONTH, (seq - 1) * 7);
        } else if (PERIOD_MONTH.equals(periodType)) {
            // 月：从基准日期所在月的1号开始，加(seq-1)个月
            cal.setTime(getMonthFirst(baseDate));
            // Adding months rolls into the next year as needed. Example: anchor 2025-11-01 with
            // seq 4 gives 2026-02-01.
            cal.add(Calendar.MONTH, seq - 1);
        } else {
            // Any type other than D, W or M is rejected, including null; equals is called on the
            // constant, so a null type reaches this branch instead of failing earlier.
            throw new IllegalArgumentException("Unsupported periodType: " + periodType);
        }
        return cal.getTime();
    }

    /**
     * 根据序号获取周期结束日期
     * <p>
     * 周：周起始日期 + 6天（周日）
     * 月：月起始日期的下月-1天
     *
     * @param baseDate   基准日期（rundate）
     * @param periodType 周期类型：W周，M月
     * @param seq        序号
     * @return 周期结束日期
     */
    public static Date getPeriodEndDate(Date baseDate, String periodType, int seq) {
        Calendar cal = Calendar.getInstance();
        if (PERIOD_WEEK.equals(periodType)) {
            // 周：周起始日期 + 6天
            cal.setTime(getPeriodDate(baseDate, periodType, seq));
            // Example: base 2025-01-15 with seq 1 gives Monday 2025-01-13, so the end date is
            // Sunday 2025-01-19.
            cal.add(Calendar.DAY_OF_MONTH, 6);
        } else if (PERIOD_MONTH.equals(periodType)) {
            // 月：月起始日期的下月-1天
            cal.setTime(getPeriodDate(baseDate, periodType, seq));
            // Adding a month to the first of a month and then stepping back one day gives that
            // month's last day, for example 2025-02-01 to 2025-03-01 to 2025-02-28, so Calendar
            // handles month lengths and leap years.
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            // Day periods have no end date and also land here.
            throw new IllegalArgumentException("Unsupported periodType for end date: " + periodType);
        }
        return cal.getTime();
    }

    /**
     * 将日期时分秒归零
     *
     * @param date 日期
     * @return 时分秒归零后的日期
     */
    private static Date truncateDate(Date date) {
        // HOUR_OF_DAY is cleared rather than HOUR, so afternoon times also fall to midnight; the
        // result is a new Date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 计算两个日期之间的天数差
     *
     * @param date1 日期1
     * @param date2 日期2
     * @return 天数差（date2 - date1）
     */
    private static long daysBetween(Date date1, Date date2) {
        // Calendar days in the default time zone, so a daylight-saving change inside the span
        // costs no day. A negative result means date2 is before date1.
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(date1.toInstant().atZone(zone).toLocalDate(), date2.toInstant().atZone(zone).toLocalDate());
    }
}
