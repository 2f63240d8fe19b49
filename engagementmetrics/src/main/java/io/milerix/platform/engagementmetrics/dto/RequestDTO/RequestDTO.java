/*
 * Common base for metric requests. Jackson fills the interval type, timestamp, duration and
 * fromDate as text. validate checks that text and collects every problem in a ValidationContext
 * instead of stopping at the first one. Subclasses call super.validate and then add their own
 * checks. Typed getters parse the text when called, so they rely on validation having passed.
 */
package io.milerix.platform.engagementmetrics.dto.RequestDTO;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EMIntervalType;

/**
 * When serialized, fields that are null are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class RequestDTO {
    @JsonProperty("interval_type")
    public String intervaltype;
    @JsonProperty("timestamp")
    public String timestamp;
    /**
     * Has no JsonProperty, so Jackson maps it under its own name "fromDate". The validation below
     * never checks it.
     */
    public String fromDate;
    @JsonProperty("duration")
    public String duration;

    public String getIntervaltype() {
        return intervaltype;
    }

    public RequestDTO setIntervaltype(String intervaltype) {
        this.intervaltype = intervaltype;
        return this;
    }

    public Long getTimestamp() {
        // For "all", the current time comes from EMCalenderUtil and the stored timestamp is
        // ignored. Otherwise the text is converted through getTimestampInSeconds. A null interval
        // type throws NullPointerException here.
        return intervaltype.equals(EMIntervalType.all.toString()) ? EMCalenderUtil.getPresentTimeInMS() : EMCalenderUtil.getTimestampInSeconds(this.timestamp);
    }

    public RequestDTO setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Integer getDuration() {
        // Throws NumberFormatException on null or non-numeric text. For "all" the duration is
        // never validated, so it can still be null.
        return Integer.parseInt(duration);
    }

    public RequestDTO setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public String getFromDate() {
        return fromDate;
    }

    public RequestDTO setFromDate(String fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public ValidationContext validate() {
        ValidationContext validationContext = new ValidationContext();

        // The interval type must be exactly one of all, month, week or day. A null value or "Week"
        // gets an error.
        if (this.intervaltype == null || !(this.intervaltype.equals(EMIntervalType.all.toString()) ||
                this.intervaltype.equals(EMIntervalType.month.toString()) ||
                this.intervaltype.equals(EMIntervalType.week.toString()) ||
                this.intervaltype.equals(EMIntervalType.day.toString()))) {
            validationContext.addError(ValidationErrorLevel.ERROR, "Wrong input interval type in the request.");
        }
        // Duration is required only when the interval type is not "all". The type need not be
        // valid, so "year" with no duration reports two errors. "0" passes, while "-1" and "x"
        // fail.
        if (this.intervaltype != null && !this.intervaltype.equals(EMIntervalType.all.toString()) && (this.duration == null || this.duration.isEmpty() || isNegativeOrNotInteger(this.duration))) {
            validationContext.addError(ValidationErrorLevel.ERROR, "Wrong input duration in the request.");
        }
        // The timestamp is also skipped for "all". Otherwise a null value, or any value that
        // getTimestampInSeconds turns into a negative number, is rejected.
        if (this.intervaltype != null && !this.intervaltype.equals(EMIntervalType.all.toString()) &&(this.timestamp == null || EMCalenderUtil.getTimestampInSeconds(this.timestamp) < 0)) {
            validationContext.addError(ValidationErrorLevel.ERROR, "Wrong input timestamp in the request.");
        }

        return validationContext;
    }

    /**
     * Returns true for anything Integer.parseInt cannot parse: null, " 5", "1.5" and "2147483648"
     * all throw NumberFormatException. Otherwise it is true only when the value is below zero, so
     * "0" gives false and "-4" gives true.
     */
    protected static boolean isNegativeOrNotInteger(String value) {
        try {
            return Integer.parseInt(value) < 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
