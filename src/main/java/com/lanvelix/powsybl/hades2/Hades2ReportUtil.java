/*
 * Maps Hades2 log level names to reporter severities, for use when replaying simulator logs.
 */
package com.lanvelix.powsybl.hades2;

import com.powsybl.commons.reporter.TypedValue;

public final class Hades2ReportUtil {
    private Hades2ReportUtil() {}

    public static TypedValue getHades2Severity(String hades2Level) {
        return switch (hades2Level) {
            case "TRACE" -> TypedValue.TRACE_SEVERITY;
            case "DEBUG" -> TypedValue.DEBUG_SEVERITY;
            case "INFO" -> TypedValue.INFO_SEVERITY;
            case "WARN" -> TypedValue.WARN_SEVERITY;
            case "ERROR" -> TypedValue.ERROR_SEVERITY;
            // Unknown levels are reported as errors.
            default -> TypedValue.ERROR_SEVERITY;
        };
    }
}
