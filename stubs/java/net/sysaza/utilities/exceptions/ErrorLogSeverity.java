// Stand-in for the sysaza platform's error log severities.
package net.sysaza.utilities.exceptions;

public enum ErrorLogSeverity {
    INFO
}
