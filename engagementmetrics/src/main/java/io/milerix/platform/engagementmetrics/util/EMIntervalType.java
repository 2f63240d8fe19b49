/*
 * Lists the interval types, with all and quarter alongside the calendar units.
 */
package io.milerix.platform.engagementmetrics.util;

public enum EMIntervalType {
    all,
    year,
    month,
    week,
    day,
    quarter;
}
