/*
 * Quartz job that, each time it fires, starts a second interval schedule that runs within a time
 * window on the current day. It builds the window's start and end on today's date from the job
 * data map, moving the end to the next day if it falls before the start. Then it submits a
 * SimpleIntervalSchedule with the in-day unit, interval and command through a new
 * SchedulerService. Any failure is logged and rethrown as a JobExecutionException.
 */
package io.milerix.platform.scheduler.core.job;

import io.milerix.platform.scheduler.common.Constants;
import io.milerix.platform.scheduler.core.schedule.Schedule;
import io.milerix.platform.scheduler.core.schedule.SimpleIntervalSchedule;
import io.milerix.platform.scheduler.service.SchedulerService;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;

import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IWDoubleJob implements Job {

    private static final Logger LOGGER = LoggerFactory.getLogger(IWDoubleJob.class.getName());

    @Override
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        try {

            final JobDataMap jobDataMap = jobContext.getJobDetail().getJobDataMap();
            final LocalTime startTime = LocalTime.parse(jobDataMap.getString(Constants.START_DAILY_AT));
            final LocalTime endTime = LocalTime.parse(jobDataMap.getString(Constants.END_DAILY_AT));
            // The date part is the day the job fires, in the default time zone. Only hours,
            // minutes and seconds are set, so the milliseconds of the current moment remain.
            Date startAt = new Date();
            startAt.setHours(startTime.getHour());
            startAt.setMinutes(startTime.getMinute());
            startAt.setSeconds(0);
            Date endAt = new Date();
            endAt.setHours(endTime.getHour());
            endAt.setMinutes(endTime.getMinute());
            endAt.setSeconds(0);
            // A window that crosses midnight, such as start 22:00 and end 02:00, gets an end time
            // of 02:00 on the next day.
            if (endAt.compareTo(startAt) < 0) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(endAt);
                calendar.add(Calendar.DATE, 1);
                endAt = calendar.getTime();
            }
            // An unknown unit name makes valueOf throw IllegalArgumentException, which the catch
            // below wraps.
            final DateBuilder.IntervalUnit repeatIntervalUnit = DateBuilder.IntervalUnit.valueOf(jobDataMap.getString(Constants.IN_DAY_REPEAT_INTERVAL_UNIT));
            final int repeatInterval = jobDataMap.getInt(Constants.IN_DAY_REPEAT_INTERVAL);
            // A job key named "abc" gives "iw2_abc", so every firing of this job reuses the same
            // inner schedule id.
            final String scheduleId = Constants.getDoubleScheduleId(jobContext.getJobDetail().getKey().getName());
            final String command = jobDataMap.getString(Constants.COMMAND);
            final Schedule schedule = new SimpleIntervalSchedule(scheduleId, command, startAt, endAt, repeatIntervalUnit, repeatInterval);
            LOGGER.info("Scheduling Double Job.." );
            new SchedulerService().schedule(schedule);

        } catch (Exception ex) {
            LOGGER.error("Error in executing command", ex);
            throw new JobExecutionException(ex);
        }
    }
}
