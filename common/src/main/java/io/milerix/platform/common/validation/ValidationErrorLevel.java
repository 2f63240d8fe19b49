/*
 * Severity levels for validation findings, from least to most severe.
 */
package io.milerix.platform.common.validation;

public enum ValidationErrorLevel {
    INFO,
    WARN,
    ERROR
}
