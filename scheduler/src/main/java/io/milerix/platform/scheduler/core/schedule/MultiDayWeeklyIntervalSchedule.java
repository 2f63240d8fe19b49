package io.milerix.platform.scheduler.core.schedule;

import io.milerix.platform.common.exception.IWException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.quartz.DateBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * MultiDayWeeklyIntervalSchedule takes input as a set of days on which it needs to execute.
 * repeatInterval here will be in weeks and repeatIntervalUnit would always be IntervalUnit.WEEK.
 * For example, if specifiedDays is given as Set(Wednesday), repeatInterval==1, repeatIntervalUnit==IntervalUnit.WEEK,
 * startDate=="SomeStartDate", endDate=="SomeEndDate" and "someStartDate"=="2019-07-10T11:10:00Z",
 * MultiDaySameIntervalSchedule will execute every Wednesday at 11:10AM between "SomeStartDate" and "SomeEndDate".
 *
 * Valid days in a week are 1 (Sunday) to 7 (Saturday) in calendar.get(Calendar.DAY_OF_WEEK);
 */
public class MultiDayWeeklyIntervalSchedule extends MultiDaySameIntervalSchedule {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiDayWeeklyIntervalSchedule.class);

    public MultiDayWeeklyIntervalSchedule(String scheduleId, String command, Date startDate, Date endDate, int repeatInterval, Set<Integer> specifiedDays) {
        super(scheduleId, command, startDate, endDate, repeatInterval, specifiedDays);
        // Uses Calendar.DAY_OF_WEEK numbering, 1 (Sunday) to 7 (Saturday).
        if(!specifiedDays.stream().allMatch(day -> day > 0 && day < 8))
            throw new IWException("Invalid Set of Days For Week: " + specifiedDays.toString());
        LOGGER.info("ScheduleId: {}", scheduleId);
        LOGGER.info("Command: {}", command);
        LOGGER.info("Weekly Interval Schedule : {}, {}, {}, {}", startDate, endDate, repeatInterval, specifiedDays);
        this.setRepeatIntervalUnit(DateBuilder.IntervalUnit.WEEK);
    }

    @Override
    public List<Date> getListOfStartDates() {
        // Example: start Wednesday 2019-07-10 11:10, days {2, 6}, interval 1. Monday falls on July
        // 8, which is before the start, so it moves to July 15. Friday falls on July 12. With
        // interval 2, Monday would move to July 22.
        int todayOfTheWeek = getDayOfWeekFromDate(startDate);
        Set<Integer> specifiedDays = getSpecifiedDays();
        LOGGER.info("Specified Days are: {}", specifiedDays.toString());
        List<Date> startDates = specifiedDays
                .stream()
                .map(day -> {
                    int diff = day - todayOfTheWeek;
                    Calendar newStartDate = Calendar.getInstance();
                    newStartDate.setTime(startDate);
                    newStartDate.add(Calendar.DATE, diff);
                    return newStartDate.getTime();
                })
                .filter(specificDate -> {
                    //Now for this week, start day will always be same
                    //If it is crossing any week in between, it needs to be removed.
                    Calendar specificCalendar = Calendar.getInstance();
                    specificCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
                    specificCalendar.setTime(specificDate);
                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
                    startCalendar.setTime(startDate);
                    // Week numbers use Sunday-first weeks, matching the DAY_OF_WEEK numbering.
                    return startCalendar.get(Calendar.WEEK_OF_YEAR) == specificCalendar.get(Calendar.WEEK_OF_YEAR);
                })
                .map(date -> {
                    // The start weekday has diff 0, equals startDate and is kept as is. Only
                    // strictly earlier days move forward.
                    if(date.compareTo(startDate) < 0) {
                        Calendar currentCal = Calendar.getInstance();
                        currentCal.setTime(date);
                        currentCal.add(Calendar.WEEK_OF_YEAR, getRepeatInterval());
                        date = currentCal.getTime();
                    }
                    return date;
                })
                .filter((date) -> {
                    // endDate is exclusive; a null endDate keeps every date.
                    if(endDate != null)
                        return date.compareTo(endDate) < 0;
                    return true;
                })
                .collect(Collectors.toList());
        LOGGER.info("Valid Start Dates are: {}", startDates.toString());
        return startDates;
    }

    private int getDayOfWeekFromDate(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return day.get(Calendar.DAY_OF_WEEK);
    }
}
