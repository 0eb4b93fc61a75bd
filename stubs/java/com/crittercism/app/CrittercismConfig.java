// Stand-in for the Crittercism SDK's configuration.
package com.crittercism.app;

public class CrittercismConfig {
    private boolean logcatReportingEnabled;

    public void setLogcatReportingEnabled(boolean enabled) {
        logcatReportingEnabled = enabled;
    }
}
