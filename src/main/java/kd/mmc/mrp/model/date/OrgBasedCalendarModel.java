/*
 * Work calendar of one organization. The module names no calendar data, so every day is a work
 * day: the work-day sequence number of a date is its day count from 1970-01-01 in the JVM's time
 * zone, which rises by one per calendar day (daylight-saving changes do not shift it).
 */
package kd.mmc.mrp.model.date;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;

public class OrgBasedCalendarModel {

    private final String orgId;

    public OrgBasedCalendarModel(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }

    public int getWorkDaySeq(Date date) {
        long day = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
        return Math.toIntExact(day);
    }
}
