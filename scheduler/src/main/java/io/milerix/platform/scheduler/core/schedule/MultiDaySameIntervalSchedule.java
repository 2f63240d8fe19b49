package io.milerix.platform.scheduler.core.schedule;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.scheduler.common.Constants;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/*
 * MultiDaySameSchedule takes input as a set of days on which it needs to execute.
 * repeatInterval here will be in weeks or months depending upon the child class and repeatIntervalUnit would be
 * IntervalUnit.WEEK or IntervalUnit.MONTH respectively.
 *
 * For example, if specifiedDays is given as Set(Wednesday), repeatInterval==1, repeatIntervalUnit==IntervalUnit.WEEK,
 * startDate=="SomeStartDate", endDate=="SomeEndDate" and "someStartDate"=="2019-07-10T11:10:00Z",
 * MultiDaySameIntervalSchedule will execute every Wednesday at 11:10AM between "SomeStartDate" and "SomeEndDate".
 *
 * [Monthly part is achieved by having a different child class]
 */
public abstract class MultiDaySameIntervalSchedule extends Schedule {

    private Set<Integer> specifiedDays;
    private int repeatInterval;
    private DateBuilder.IntervalUnit repeatIntervalUnit;

    public Set<Integer> getSpecifiedDays() {
        return specifiedDays;
    }

    public void setSpecifiedDays(Set<Integer> specifiedDays) {
        this.specifiedDays = specifiedDays;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public DateBuilder.IntervalUnit getRepeatIntervalUnit() {
        return repeatIntervalUnit;
    }

    /**
     * Subclass constructors set this; it stays null until they do, and triggers need it.
     */
    protected void setRepeatIntervalUnit(DateBuilder.IntervalUnit repeatIntervalUnit) {
        this.repeatIntervalUnit = repeatIntervalUnit;
    }

    /**
     * Rejects a null or empty day set. The repeat unit is left for the subclass constructor to
     * fill in.
     */
    public MultiDaySameIntervalSchedule(String scheduleId, String command, Date startDate, Date endDate, int repeatInterval, Set<Integer> specifiedDays) {
        super(scheduleId, command, startDate, endDate);
        this.specifiedDays = specifiedDays;
        this.repeatInterval = repeatInterval;
        if (specifiedDays == null || specifiedDays.size() == 0)
            throw new IWException("Specified Days not Provided");
    }

    @Override
    public List<Trigger> getListOfTriggers() {
        // Gives one trigger per start date, all aimed at the same job.
        List<Date> startDates = getListOfStartDates();
        List<Trigger> listOfTriggers = startDates.stream()
                .map(customStartDate -> getTriggerFromStartDate(customStartDate))
                .collect(Collectors.toList());
        return listOfTriggers;
    }

    public Trigger getTriggerFromStartDate(Date customStartDate) {
        // Several triggers point at one job, so each needs its own key. The suffix is a six-digit
        // number from 100000 to 999998 appended to scheduleId.
        int suffix = ThreadLocalRandom.current().nextInt(100000, 999999);
        String triggerId = scheduleId + suffix;
        // The trigger group comes from triggerId, while the job group comes from scheduleId. A
        // calendar interval keeps the wall-clock time as weeks or months pass. A missed run is
        // skipped.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerId, Constants.getGroupId(triggerId))
                .withSchedule(CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
                        .withMisfireHandlingInstructionDoNothing()
                        .withInterval(repeatInterval, repeatIntervalUnit))
                .forJob(scheduleId, Constants.getGroupId(scheduleId))
                .startAt(customStartDate)
                .endAt(endDate)
                .build();
        return trigger;
    }

    /**
     * Returns the first fire time for each specified day: on or after startDate and before endDate
     * when one is set.
     */
    public abstract List<Date> getListOfStartDates();
}
