package io.milerix.platform.scheduler.core.schedule;

import java.util.List;

import org.quartz.JobDetail;
import org.quartz.Trigger;

/**
 * In every implementation shown, the triggers target the job key of getJobDetail by name and
 * group.
 */
public interface Schedulable {
    //Job to be scheduled
    JobDetail getJobDetail();
    //WHEN should the job be run
    List<Trigger> getListOfTriggers();
}
