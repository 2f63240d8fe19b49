package io.milerix.platform.scheduler.core.schedule;

import io.milerix.platform.scheduler.common.Constants;
import io.milerix.platform.scheduler.core.job.IWSingleJob;

import java.util.Date;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;

/**
 * Base of the schedules: the job runs the command with IWSingleJob, under the key (scheduleId,
 * "iw_" + scheduleId) that every subclass's triggers point at. Subclasses give the triggers.
 */
public abstract class Schedule implements Schedulable {

    protected String scheduleId;
    protected String command;
    protected Date startDate;
    protected Date endDate;

    public Schedule(String scheduleId, String command, Date startDate, Date endDate) {
        this.scheduleId = scheduleId;
        this.command = command;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The job is not durable: SchedulerService stores it ahead of its triggers, and Quartz drops it
     * once no trigger is left.
     */
    @Override
    public JobDetail getJobDetail() {
        return JobBuilder.newJob(IWSingleJob.class)
                .withIdentity(scheduleId, Constants.getGroupId(scheduleId))
                .usingJobData(Constants.COMMAND, command)
                .build();
    }
}
