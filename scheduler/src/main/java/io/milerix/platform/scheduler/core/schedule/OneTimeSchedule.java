/*
 * Produces a single trigger that fires once at startDate. There is no end date and no repeat
 * schedule. If the start time is already past when the triggers are built, the list comes back
 * empty, so nothing gets scheduled.
 */
package io.milerix.platform.scheduler.core.schedule;

import io.milerix.platform.scheduler.common.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneTimeSchedule extends Schedule {

    private static final Logger LOGGER = LoggerFactory.getLogger(OneTimeSchedule.class);

    public OneTimeSchedule(String scheduleId, String command, Date startDate) {
        super(scheduleId, command, startDate, null);
        LOGGER.info("ScheduleId: {}", scheduleId);
        LOGGER.info("Command: {}", command);
        LOGGER.info("One Time Schedule : {}", startDate);
    }

    @Override
    public List<Trigger> getListOfTriggers() {
        ArrayList<Trigger> listOfTriggers = new ArrayList<>();
        // The date is compared with the clock at the moment this method runs, not at construction.
        // A start equal to now also yields no trigger.
        if(startDate.compareTo(new Date()) > 0) {
            //Only a start date still in the future gets a trigger
            Trigger oneTimeTrigger = TriggerBuilder.newTrigger()
                    .startAt(getStartDate())
                    .withIdentity(scheduleId, Constants.getGroupId(scheduleId))
                    .forJob(scheduleId, Constants.getGroupId(scheduleId))
                    .build();
            listOfTriggers.add(oneTimeTrigger);
        }
        return listOfTriggers;
    }
}
