/*
 * Work calendars of the orgs of one run (returned by CalEnv.dateManager()). get gives the calendar
 * of the supply org, or of the production org when no supply org is given. The window in which
 * requirement and supply dates are accepted ends at the plan date plus the plan's outlook
 * (planoutlook, in days); it is open towards the past, so overdue requirements and supplies stay
 * in the run. getPlanDatePeriod is the work-day number of the run's plan date.
 */
package kd.mmc.mrp.framework;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

public class MRPWorkCalendarManager {

    /**
     * Start of the accepted window: a date before any business data.
     */
    private static final LocalDate WINDOW_BEGIN = LocalDate.of(1900, 1, 1);

    private final CalEnv env;

    private final Map<String, OrgBasedCalendarModel> calendars = new ConcurrentHashMap<>();

    public MRPWorkCalendarManager(CalEnv env) {
        this.env = env;
    }

    public OrgBasedCalendarModel get(String supplyOrg, String productOrg) {
        String org = isBlankOrg(supplyOrg) ? productOrg : supplyOrg;
        String key = org == null ? "" : org;
        return calendars.computeIfAbsent(key, OrgBasedCalendarModel::new);
    }

    public Date getBeginDateRequire(String supplyOrg, String productOrg) {
        return toDate(WINDOW_BEGIN);
    }

    public Date getBeginDateSupply(String supplyOrg, String productOrg) {
        return toDate(WINDOW_BEGIN);
    }

    public Date getEndDateOutLook(String supplyOrg, String productOrg) {
        PlanModel planModel = env.getService(PlanModel.class);
        int outLook = planModel == null ? 0 : planModel.getPlanOutLook();
        return toDate(toLocalDate(getPlanDate()).plusDays(outLook));
    }

    public int getPlanDatePeriod(String supplyOrg, String productOrg) {
        return get(supplyOrg, productOrg).getWorkDaySeq(getPlanDate());
    }

    private Date getPlanDate() {
        RunLogModel runLogModel = env.getService(RunLogModel.class);
        return runLogModel.getPlanDate();
    }

    private static boolean isBlankOrg(String org) {
        return StringUtils.isBlank(org) || "null".equals(org);
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
