/*
 * Builds one cron trigger that fires on the last day of every month at the start date's hour and
 * minute. It runs only between startDate and endDate. The trigger shares the schedule id and group
 * with its job and targets that job by the same pair. Missed fires are dropped and the trigger
 * waits for the next month's last day.
 */
package io.milerix.platform.scheduler.core.schedule;

import io.milerix.platform.scheduler.common.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastDayOfTheMonthSchedule extends Schedule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LastDayOfTheMonthSchedule.class);


    public LastDayOfTheMonthSchedule(String scheduleId, String command, Date startDate, Date endDate) {
        super(scheduleId, command, startDate, endDate);
        LOGGER.info("ScheduleId: {}", scheduleId);
        LOGGER.info("Command: {}", command);
        LOGGER.info("Last Day Of Every Month : {}, {}", startDate, endDate);
    }


    @Override
    public List<Trigger> getListOfTriggers() {
        ArrayList<Trigger> listOfTriggers = new ArrayList<>();
        // There is a single trigger per schedule, named after scheduleId, so rebuilding it gives
        // the same key.
        Trigger lastDayOfTheMonthTrigger = TriggerBuilder.newTrigger().
                withIdentity(scheduleId, Constants.getGroupId(scheduleId))
                //First execution date will depend on the start date
                .startAt(startDate)
                .endAt(endDate)
                .forJob(scheduleId, Constants.getGroupId(scheduleId))
                .withSchedule(getCronSchedule())
                .build();
        listOfTriggers.add(lastDayOfTheMonthTrigger);
        return listOfTriggers;
    }

    private CronScheduleBuilder getCronSchedule() {
        //Sample "0  0  0  L           *  ?  *"
        String cronExpression = "0 ";
        // getMinutes and getHours read the date in the JVM default time zone, and a cron schedule
        // built without a zone also uses it, so the two match. For example, a start of 2019-07-10
        // 11:10 gives "0 10 11 L * ? *".
        cronExpression += startDate.getMinutes() + " ";
        cronExpression += startDate.getHours() + " ";
        cronExpression += "L * ? *";   //Repeat at the start date's hour and minute on the last day of every month every year
        // With that example, the first fire is 31 July at 11:10, then 31 August, then 30
        // September. The "L" day field follows each month's length.
        return CronScheduleBuilder.cronSchedule(cronExpression)
                .withMisfireHandlingInstructionDoNothing();
    }
}
