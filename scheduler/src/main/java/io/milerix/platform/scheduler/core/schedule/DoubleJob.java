/*
 * Wraps another Schedulable so that it runs IWDoubleJob with extra daily-window data, keeping the
 * wrapped object's triggers unchanged. getJobDetail reads the wrapped job's name and data map and
 * builds a new detail under the same name and group. It then adds the four DoubleJobData values
 * under the same keys the JSON uses. The triggers target the job by scheduleId and group, so they
 * bind to this replacement detail.
 */
package io.milerix.platform.scheduler.core.schedule;

import io.milerix.platform.scheduler.common.Constants;
import io.milerix.platform.scheduler.core.job.IWDoubleJob;
import io.milerix.platform.scheduler.core.model.DoubleJobData;

import java.util.List;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoubleJob implements Schedulable {

    private Schedulable schedulable;
    private DoubleJobData doubleJobData;

    public static final Logger LOGGER = LoggerFactory.getLogger(DoubleJob.class);

    public DoubleJob(Schedulable schedulable, DoubleJobData doubleJobData) {
        this.schedulable = schedulable;
        this.doubleJobData = doubleJobData;
        // The constructor calls toString on doubleJobData, so passing null throws here rather than
        // later.
        LOGGER.info("Created Double Job : {}", this.doubleJobData.toString());
    }

    @Override
    public JobDetail getJobDetail() {
        JobDetail oldJobDetail = this.schedulable.getJobDetail();
        String scheduleId = oldJobDetail.getKey().getName();
        JobBuilder oldJobBuilder = oldJobDetail.getJobBuilder();
        // The old data map is copied first and the four entries are added after it, so they
        // override any same-named keys. The times are stored as LocalTime.toString text, for
        // example "09:00", which ISO_LOCAL_TIME can parse back.
        JobDetail newJobDetail = JobBuilder.newJob(IWDoubleJob.class).usingJobData(oldJobDetail.getJobDataMap())
                .withIdentity(scheduleId, Constants.getGroupId(scheduleId))
                .usingJobData("starts_daily_on", this.doubleJobData.getStartsDailyAt().toString())
                .usingJobData("ends_daily_on", this.doubleJobData.getEndsDailyAt().toString())
                .usingJobData("day_repeat_every", this.doubleJobData.getDayRepeatInterval())
                .usingJobData("day_repeat_interval", this.doubleJobData.getDayRepeatIntervalUnit().toString())
                .build();
        return newJobDetail;
    }

    @Override
    public List<Trigger> getListOfTriggers() {
        return this.schedulable.getListOfTriggers();
    }
}
