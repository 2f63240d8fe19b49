/*
 * Quartz job that reads the COMMAND entry as a plain string, not JSON as IWJob does, and runs it
 * through CommonsUtil.executeShellCommand after logging the job key name. Failures are logged and
 * rethrown as an unchecked IllegalStateException.
 */
package io.milerix.platform.scheduler.core.job;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.scheduler.common.Constants;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IWSingleJob implements Job {
    private static final Logger LOGGER = LoggerFactory.getLogger(IWSingleJob.class.getName());

    @Override
    public void execute(JobExecutionContext jobContext) {
        try {
            // getString casts the stored value, so the entry must have been stored as a String.
            final String command = jobContext.getJobDetail().getJobDataMap().getString(Constants.COMMAND);
            LOGGER.info("Executing Job for Id: {}", jobContext.getJobDetail().getKey().getName());
            LOGGER.info("Executing command: {}", command);
            CommonsUtil.executeShellCommand(command);

        } catch (Exception ex) {
            LOGGER.error("Error while executing command", ex);
            throw new IllegalStateException("Error while executing command", ex);
        }
    }
}
