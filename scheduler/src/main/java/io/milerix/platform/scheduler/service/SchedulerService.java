/*
 * Adds and removes Quartz jobs on the process-wide scheduler. schedule first removes any job
 * already stored under the same key, including its companion double-schedule job. It then stores
 * the job and attaches each trigger. unschedule deletes a job, fails if the job is absent, and
 * also deletes the companion double-schedule job when one exists.
 */
package io.milerix.platform.scheduler.service;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.scheduler.common.Constants;
import io.milerix.platform.scheduler.core.schedule.Schedulable;

import java.util.List;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerService.class);
    /**
     * Taken at construction; getScheduler starts the scheduler if it is not yet started.
     */
    private Scheduler scheduler = SchedulerServiceUtil.getScheduler();

    public SchedulerService() throws SchedulerException {
    }

    public void schedule(Schedulable schedulable) throws SchedulerException {
        List<Trigger> listOfTriggers = schedulable.getListOfTriggers();
        JobDetail jobDetail = schedulable.getJobDetail();
        JobDetail existingJobDetail = scheduler.getJobDetail(jobDetail.getKey());
        if (existingJobDetail != null) {
            LOGGER.info("Job already exists, Deleting..");
            // This delete runs before the trigger check, so a request with zero triggers still
            // removes the existing job and its double job before failing.
            unschedule(existingJobDetail.getKey());
        }
        if (listOfTriggers.size() == 0) throw new IWException(String.format("No Valid Triggers for this Job: %s", jobDetail.getKey().getName()));
        // replace=false cannot clash because any earlier job was just deleted; the third argument
        // lets a non-durable job be stored before its triggers exist.
        scheduler.addJob(jobDetail, false, true);
        for (Trigger trigger : listOfTriggers) {
            // scheduleJob(Trigger) looks up the already stored job by the trigger's job key, so
            // addJob must come first.
            scheduler.scheduleJob(trigger);
        }
        LOGGER.info("Job Scheduled Successfully: {}", jobDetail.getKey());
    }

    public void unschedule(JobKey jobKey) throws SchedulerException {
        JobDetail existingJobDetail = scheduler.getJobDetail(jobKey);
        // An unknown key fails here, before the double job is looked at.
        if (existingJobDetail == null) throw new IWException("Job not Found : " + jobKey);
        // deleteJob also removes the job's triggers and returns false if nothing was deleted.
        boolean killJob = scheduler.deleteJob(jobKey);
        if (!killJob) throw new IWException("Deletion Failed : " + jobKey);
        else LOGGER.info("Unscheduled Job: {}", jobKey);

        // Also remove the companion double-schedule job, if one exists
        String doubleScheduleId = Constants.getDoubleScheduleId(jobKey.getName());
        // The double job's key is built the same way as a primary key: a derived name plus the
        // group computed from that name.
        JobKey doubleJobKey = new JobKey(doubleScheduleId, Constants.getGroupId(doubleScheduleId));
        JobDetail existingDoubleJobDetail = scheduler.getJobDetail(doubleJobKey);
        // A missing double job is normal and only logged, unlike a missing primary job.
        if (existingDoubleJobDetail == null) {
            LOGGER.info("Double Job not Found : {}", doubleJobKey);
        } else {
            boolean killDoubleJob = scheduler.deleteJob(doubleJobKey);
            if (!killDoubleJob) throw new IWException("Deletion Failed for Double Job: " + doubleJobKey);
            else LOGGER.info("Deleted Double Job with key: {}", doubleScheduleId);
        }
    }
}
