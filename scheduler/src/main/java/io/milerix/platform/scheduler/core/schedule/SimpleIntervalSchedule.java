package io.milerix.platform.scheduler.core.schedule;

import io.milerix.platform.scheduler.common.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * SimpleIntervalSchedule takes repeatInterval in days, hours or minutes and repeats the triggers in a loop accordingly
 * For example, if repeatIntervalUnit==IntervalUnit.HOUR and repeatInterval==6 and startDate=="SomeStartDate" and endDate=="SomeEndDate" and
 * "someStartDate"=="2019-07-10T07:00:00Z", the schedule will repeat at 1:00AM, 7:00AM, 1:00PM, 7:00PM every day between
 * "SomeStartDate" and "SomeEndDate". Similar logic for days and minutes.
 */
public class SimpleIntervalSchedule extends Schedule {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleIntervalSchedule.class);

    protected DateBuilder.IntervalUnit repeatIntervalUnit;
    protected int repeatInterval;

    /**
     * Nothing is checked here. The factory passes only DAY, HOUR or MINUTE with a non-zero
     * interval.
     */
    public SimpleIntervalSchedule(String scheduleId, String command, Date startDate, Date endDate, DateBuilder.IntervalUnit repeatIntervalUnit, int repeatInterval) {
        super(scheduleId, command, startDate, endDate);
        this.repeatIntervalUnit = repeatIntervalUnit;
        this.repeatInterval = repeatInterval;
        LOGGER.info("ScheduleId: {}", scheduleId);
        LOGGER.info("Command: {}", command);
        LOGGER.info("Simple Interval Schedule : {}, {}, {}, {}", startDate, endDate, repeatIntervalUnit, repeatInterval);
    }

    @Override
    public List<Trigger> getListOfTriggers() {
        List<Trigger> listOfTriggers = new ArrayList<>();
        // The trigger name equals scheduleId, so there is one trigger per schedule. For example,
        // with an interval of 1 hour and 3 hours of downtime, the 3 missed runs are dropped and
        // the next regular slot runs.
        Trigger simpleIntervalTrigger = TriggerBuilder.newTrigger().
                withIdentity(scheduleId, Constants.getGroupId(scheduleId))
                .forJob(scheduleId, Constants.getGroupId(scheduleId))
                .startAt(startDate)
                .endAt(endDate)
                .withSchedule(
                        CalendarIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(repeatInterval, repeatIntervalUnit)
                                //Ignore all the missed triggers
                                .withMisfireHandlingInstructionDoNothing()
                )
                .build();
        listOfTriggers.add(simpleIntervalTrigger);
        return listOfTriggers;
    }
}
