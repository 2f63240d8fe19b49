/*
 * Holds a job's daily time window and in-day repeat step, filled from JSON. The start and end
 * arrive as ISO local time strings, the step as a count, and the unit as a name that must resolve
 * to minutes or hours. DoubleJob reads the getters and copies each value into the Quartz job data
 * map.
 */
package io.milerix.platform.scheduler.core.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.scheduler.common.Constants;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.quartz.DateBuilder;

public class DoubleJobData {

    @JsonProperty("starts_daily_on")
    LocalTime startsDailyAt;
    @JsonProperty("ends_daily_on")
    LocalTime endsDailyAt;
    /**
     * There is no plain setter, so this is set only through setRepeatIntervalUnitFromString and
     * stays null when the "day_repeat_interval" key is absent.
     */
    DateBuilder.IntervalUnit dayRepeatIntervalUnit;

    /**
     * The count comes from "day_repeat_every"; the unit arrives separately under
     * "day_repeat_interval".
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @JsonProperty("day_repeat_every")
    int dayRepeatInterval;

    public LocalTime getStartsDailyAt() {
        return startsDailyAt;
    }

    public void setStartsDailyAt(LocalTime startsDailyAt) {
        this.startsDailyAt = startsDailyAt;
    }

    public LocalTime getEndsDailyAt() {
        return endsDailyAt;
    }

    public void setEndsDailyAt(LocalTime endsDailyAt) {
        this.endsDailyAt = endsDailyAt;
    }

    public DateBuilder.IntervalUnit getDayRepeatIntervalUnit() {
        return dayRepeatIntervalUnit;
    }

    public int getDayRepeatInterval() {
        return dayRepeatInterval;
    }

    public void setDayRepeatInterval(int dayRepeatInterval) {
        this.dayRepeatInterval = dayRepeatInterval;
    }

    /**
     * ISO_LOCAL_TIME accepts forms such as "08:00" or "08:00:30"; any other string makes
     * LocalTime.parse throw, which fails the whole deserialization.
     */
    @JsonSetter("starts_daily_on")
    public void startTimeParser(String startTime) {
        this.startsDailyAt = LocalTime.parse(startTime, DateTimeFormatter.ISO_LOCAL_TIME);
    }

    @JsonSetter("ends_daily_on")
    public void endTimeParser(String endTime) {
        this.endsDailyAt = LocalTime.parse(endTime, DateTimeFormatter.ISO_LOCAL_TIME);
    }


    /**
     * The key "day_repeat_interval" holds the unit name, not the count. A name absent from
     * Constants.intervalMap gives null and is rejected, as is any unit other than MINUTE or HOUR.
     */
    @JsonSetter("day_repeat_interval")
    public void setRepeatIntervalUnitFromString(String repeatIntervalUnit) {
        this.dayRepeatIntervalUnit = Constants.intervalMap.get(repeatIntervalUnit);
        if (this.dayRepeatIntervalUnit == null || !(
                this.dayRepeatIntervalUnit.equals(DateBuilder.IntervalUnit.MINUTE) ||
                        this.dayRepeatIntervalUnit.equals(DateBuilder.IntervalUnit.HOUR))) {
            throw new IWException("Invalid Repeat Interval Unit " + repeatIntervalUnit);
        }
    }

    /**
     * The DoubleJob constructor logs this text, so it has to work before any getter has been
     * checked.
     */
    @Override
    public String toString() {
        return "DoubleJobData{" +
                "startsDailyAt=" + startsDailyAt +
                ", endsDailyAt=" + endsDailyAt +
                ", dayRepeatIntervalUnit='" + dayRepeatIntervalUnit + '\'' +
                ", dayRepeatInterval=" + dayRepeatInterval +
                '}';
    }
}
