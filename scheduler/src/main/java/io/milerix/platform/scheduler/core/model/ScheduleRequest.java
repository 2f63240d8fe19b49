package io.milerix.platform.scheduler.core.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.scheduler.common.Constants;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DateBuilder;

/**
 * A submit request as posted to the scheduler. starts_on and ends_on are dates (MM/dd/yyyy, read in
 * the mapper's zone); time_hour (0-23) and time_min give the start's time of day. repeat_interval
 * is a key of Constants.intervalMap, or absent for a single run; repeat_every is its step. ends is
 * "never" (or absent), "on" (up to the end of the ends_on day) or "after" (ends_after steps of the
 * repeat after the start). Other fields, such as schedule_status and is_cli_job, are ignored here.
 * build() turns the fields into what ScheduleFactory reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleRequest {

    private static final String ENDS = "ends";
    private static final String ENDS_AFTER = "ends_after";
    private static final String ENDS_NEVER = "never";
    private static final String ENDS_ON = "on";
    private static final String ENDS_AFTER_COUNT = "after";

    @JsonProperty(Constants.SCHEDULE_ID)
    private String scheduleId;
    @JsonProperty(Constants.COMMAND)
    private String command;
    @JsonProperty(Constants.START_DATE)
    @JsonFormat(pattern = Constants.DATE_FORMAT)
    private Date startsOn;
    @JsonProperty(Constants.START_DATE_HOUR)
    private Integer timeHour;
    @JsonProperty(Constants.START_DATE_MINUTE)
    private Integer timeMinute;
    @JsonProperty(ENDS)
    private String ends;
    @JsonProperty(ENDS_AFTER)
    private Integer endsAfter;
    @JsonProperty(Constants.END_DATE)
    @JsonFormat(pattern = Constants.DATE_FORMAT)
    private Date endsOn;
    @JsonProperty(Constants.REPEAT_INTERVAL_UNIT)
    private String repeatIntervalName;
    @JsonProperty(Constants.REPEAT_INTERVAL)
    private int repeatInterval;
    @JsonProperty(Constants.SPECIFIED_DAYS)
    private Set<Integer> specifiedDays;
    @JsonProperty(Constants.REPEAT_LAST_DAY_OF_EVERY_MONTH)
    private boolean repeatLastDayOfEveryMonth;
    @JsonProperty(Constants.IS_DOUBLE_JOB)
    private boolean doubleJob;
    @JsonProperty(Constants.DAY_REPEAT_JSON)
    private DoubleJobData doubleJobData;

    @JsonIgnore
    private Date startDate;
    @JsonIgnore
    private Date endDate;
    @JsonIgnore
    private DateBuilder.IntervalUnit repeatIntervalUnit;

    public String getScheduleId() {
        return scheduleId;
    }

    public String getCommand() {
        return command;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Null means a single run.
     */
    public DateBuilder.IntervalUnit getRepeatIntervalUnit() {
        return repeatIntervalUnit;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public Set<Integer> getSpecifiedDays() {
        return specifiedDays;
    }

    public boolean isRepeatLastDayOfEveryMonth() {
        return repeatLastDayOfEveryMonth;
    }

    public boolean isDoubleJob() {
        return doubleJob;
    }

    public DoubleJobData getDoubleJobData() {
        return doubleJobData;
    }

    /**
     * Checks what build() needs; the schedule kinds check their own days and interval.
     */
    @JsonIgnore
    public ValidationContext getValidationContext() {
        ValidationContext vc = new ValidationContext();
        if (StringUtils.isBlank(scheduleId)) {
            vc.addError(ValidationErrorLevel.ERROR, Constants.SCHEDULE_ID + " is required");
        }
        if (StringUtils.isBlank(command)) {
            vc.addError(ValidationErrorLevel.ERROR, Constants.COMMAND + " is required");
        }
        if (startsOn == null) {
            vc.addError(ValidationErrorLevel.ERROR, Constants.START_DATE + " is required (" + Constants.DATE_FORMAT + ")");
        }
        if (timeHour == null || timeHour < 0 || timeHour > 23) {
            vc.addError(ValidationErrorLevel.ERROR, Constants.START_DATE_HOUR + " must be from 0 to 23");
        }
        if (timeMinute == null || timeMinute < 0 || timeMinute > 59) {
            vc.addError(ValidationErrorLevel.ERROR, Constants.START_DATE_MINUTE + " must be from 0 to 59");
        }
        if (StringUtils.isNotEmpty(repeatIntervalName) && !Constants.intervalMap.containsKey(repeatIntervalName)) {
            vc.addError(ValidationErrorLevel.ERROR, "Invalid " + Constants.REPEAT_INTERVAL_UNIT + ": " + repeatIntervalName);
        }
        if (ENDS_ON.equals(ends)) {
            if (endsOn == null)
                vc.addError(ValidationErrorLevel.ERROR, Constants.END_DATE + " is required when " + ENDS + " is " + ENDS_ON);
        } else if (ENDS_AFTER_COUNT.equals(ends)) {
            if (endsAfter == null || endsAfter < 1)
                vc.addError(ValidationErrorLevel.ERROR, ENDS_AFTER + " must be at least 1 when " + ENDS + " is " + ENDS_AFTER_COUNT);
        } else if (ends != null && !ENDS_NEVER.equals(ends)) {
            vc.addError(ValidationErrorLevel.ERROR, "Invalid " + ENDS + ": " + ends);
        }
        return vc;
    }

    /**
     * Sets the start (starts_on at time_hour:time_min, in the default zone), the repeat unit and the
     * end, which the schedules treat as exclusive.
     */
    public void build() {
        Calendar start = Calendar.getInstance();
        start.setTime(startsOn);
        start.set(Calendar.HOUR_OF_DAY, timeHour);
        start.set(Calendar.MINUTE, timeMinute);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        startDate = start.getTime();
        repeatIntervalUnit = StringUtils.isEmpty(repeatIntervalName) ? null : Constants.intervalMap.get(repeatIntervalName);

        endDate = null;
        if (ENDS_ON.equals(ends)) {
            Calendar end = Calendar.getInstance();
            end.setTime(endsOn);
            end.add(Calendar.DATE, 1);
            endDate = end.getTime();
        } else if (ENDS_AFTER_COUNT.equals(ends) && repeatIntervalUnit != null) {
            // A last-day-of-month schedule may come without repeat_every; its step is one month.
            Calendar end = (Calendar) start.clone();
            end.add(getCalendarField(repeatIntervalUnit), endsAfter * Math.max(repeatInterval, 1));
            endDate = end.getTime();
        }
    }

    private static int getCalendarField(DateBuilder.IntervalUnit unit) {
        switch (unit) {
            case MINUTE:
                return Calendar.MINUTE;
            case HOUR:
                return Calendar.HOUR_OF_DAY;
            case DAY:
                return Calendar.DATE;
            case WEEK:
                return Calendar.WEEK_OF_YEAR;
            default:
                return Calendar.MONTH;
        }
    }
}
