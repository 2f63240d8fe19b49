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
 * MultiDayMonthlyIntervalSchedule takes input as a set of days in a month on which it needs to execute.
 * repeatInterval here will be in months and repeatIntervalUnit would always be IntervalUnit.MONTH
 * For example, if specifiedDays is given as Set(1, 15), repeatInterval==1, repeatIntervalUnit==IntervalUnit.MONTH,
 * startDate=="SomeStartDate", endDate=="SomeEndDate" and "someStartDate"=="2019-07-10T11:10:00Z",
 * MultiDaySameIntervalSchedule will execute at 11:10AM on 15th July, 1st August, 15th August, 1st Sept and so on...
 * repeatIntervalUnit as IntervalUnit.MONTH is taken care of in class definition.
 *
 * Valid days in a month are 1 to 31
 */
public class MultiDayMonthlyIntervalSchedule extends MultiDaySameIntervalSchedule {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiDayMonthlyIntervalSchedule.class);

    public MultiDayMonthlyIntervalSchedule(String scheduleId, String command, Date startDate, Date endDate, int repeatInterval, Set<Integer> specifiedDays) {
        super(scheduleId, command, startDate, endDate, repeatInterval, specifiedDays);
        // The check covers 1 to 31 only. A day the start month lacks, such as 31 in June, first
        // runs in the first month, a whole number of intervals on, that has it.
        if(!(specifiedDays.stream().allMatch(day -> day > 0 && day < 32)))
            throw new IWException("Invalid Set of Days For Month: " + specifiedDays.toString());
        LOGGER.info("ScheduleId: {}", scheduleId);
        LOGGER.info("Command: {}", command);
        LOGGER.info("Monthly Interval Schedule : {}, {}, {}, {}", startDate, endDate, repeatInterval, specifiedDays);
        this.setRepeatIntervalUnit(DateBuilder.IntervalUnit.MONTH);
    }

    @Override
    public List<Date> getListOfStartDates() {
        // Places each day in the start date's month, or in the first month a whole number of
        // intervals on that has it, then moves dates before the start forward one interval. For
        // example, start 2019-07-10 11:10 with days {1, 15} and interval 1 gives Aug 1 and July 15.
        // Each date seeds its own repeating trigger.
        Set<Integer> specifiedDays = getSpecifiedDays();
        LOGGER.info("Specified Days are: {}", specifiedDays.toString());
        List<Date> startDates = specifiedDays
                .stream()
                .map(day -> {
                    Calendar newStartDate = Calendar.getInstance();
                    newStartDate.setTime(startDate);
                    // A day the start month lacks, such as 31 in June, goes on by the interval to the
                    // first month that has it. The months repeat within four years, so a day still
                    // missing then never comes and gives no date.
                    for (int i = 0; i < 48 && day > newStartDate.getActualMaximum(Calendar.DAY_OF_MONTH); i++)
                        newStartDate.add(Calendar.MONTH, getRepeatInterval());
                    if (day > newStartDate.getActualMaximum(Calendar.DAY_OF_MONTH))
                        return null;
                    newStartDate.set(Calendar.DAY_OF_MONTH, day);
                    return newStartDate.getTime();
                })
                .filter(specificDate -> specificDate != null)
                .map(date -> {
                    // The start day itself equals startDate and is kept. Months that lack the
                    // day are skipped, so Jan 30 moves to Mar 30 rather than Feb 28.
                    if(date.compareTo(startDate) < 0) {
                        Calendar currentCal = Calendar.getInstance();
                        int months = 0;
                        do {
                            months += getRepeatInterval();
                            currentCal.setTime(date);
                            currentCal.add(Calendar.MONTH, months);
                        } while (currentCal.get(Calendar.DAY_OF_MONTH) != getDayOfMonthFromDate(date));
                        date = currentCal.getTime();
                    }
                    return date;
                })
                .filter((date) -> {
                    // endDate is exclusive; a null endDate keeps every date. A dropped date means
                    // that day never runs.
                    if(endDate != null)
                        return date.compareTo(endDate) < 0;
                    return true;
                })
                .collect(Collectors.toList());
        LOGGER.info("Valid Start Dates are: {}", startDates.toString());
        return startDates;
    }

    private int getDayOfMonthFromDate(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return day.get(Calendar.DAY_OF_MONTH);
    }


}
