/*
 * Maps the fields of a ScheduleRequest to a concrete Schedulable. The checks run in a fixed order.
 * A missing unit means a one-time run, and the last-day monthly flag wins for MONTH. A zero
 * interval is rejected only after those two checks. Day, hour and minute units get a simple
 * interval, while week and month use specified days. Any resulting kind can then be wrapped as a
 * DoubleJob.
 */
package io.milerix.platform.scheduler.core.schedule;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.scheduler.core.model.ScheduleRequest;

import java.util.Date;
import java.util.Set;

import org.quartz.DateBuilder;

public class ScheduleFactory {
    public Schedulable getSchedulable(ScheduleRequest scheduleRequest) {
        String scheduleId = scheduleRequest.getScheduleId();
        String command = scheduleRequest.getCommand();
        Date startDate = scheduleRequest.getStartDate();
        Date endDate = scheduleRequest.getEndDate();
        DateBuilder.IntervalUnit repeatIntervalUnit = scheduleRequest.getRepeatIntervalUnit();
        int repeatInterval = scheduleRequest.getRepeatInterval();
        Set<Integer> specifiedDays = scheduleRequest.getSpecifiedDays();
        boolean repeatLastDayOfEveryMonth = scheduleRequest.isRepeatLastDayOfEveryMonth();
        Schedulable schedulable;
        // With no unit, repeatInterval, endDate and specifiedDays are all ignored.
        if (repeatIntervalUnit == null)
            schedulable = new OneTimeSchedule(scheduleId, command, startDate);
        else if (repeatLastDayOfEveryMonth && repeatIntervalUnit.equals(DateBuilder.IntervalUnit.MONTH))
            schedulable = new LastDayOfTheMonthSchedule(scheduleId, command, startDate, endDate);
        else if (repeatIntervalUnit == null || repeatInterval == 0)
            throw new IWException("Invalid schedulable Request");
        else if (repeatIntervalUnit.equals(DateBuilder.IntervalUnit.DAY) || repeatIntervalUnit.equals(DateBuilder.IntervalUnit.HOUR) || repeatIntervalUnit.equals(DateBuilder.IntervalUnit.MINUTE))
            schedulable = new SimpleIntervalSchedule(scheduleId, command, startDate, endDate, repeatIntervalUnit, repeatInterval);
        else if (repeatIntervalUnit.equals(DateBuilder.IntervalUnit.WEEK))
            schedulable = new MultiDayWeeklyIntervalSchedule(scheduleId, command, startDate,
                    endDate, repeatInterval, specifiedDays);
        else if (repeatIntervalUnit.equals(DateBuilder.IntervalUnit.MONTH))
            schedulable = new MultiDayMonthlyIntervalSchedule(scheduleId, command, startDate, endDate, repeatInterval, specifiedDays);
        else
            throw new IWException("Invalid Repeat Interval Unit: " + repeatIntervalUnit);
        // The wrapping applies to every kind chosen above, including one-time schedules.
        if(scheduleRequest.isDoubleJob()) {
            schedulable = new DoubleJob(schedulable, scheduleRequest.getDoubleJobData());
        }
        return schedulable;
    }
}
