// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** Paths and limits given once per process to Libbox.setup. */
public final class SetupOptions {
    String basePath = "";
    String workingPath = "";
    String tempPath = "";
    boolean fixAndroidStack;
    long logMaxLines;
    boolean debug;
    String crashReportSource = "";
    String appVersion = "";
    String appMarketingVersion = "";
    boolean oomKillerEnabled;
    boolean oomKillerDisabled;
    long oomMemoryLimit;
    boolean powerReportEnabled;
    String platformMetadata = "";

    public void setBasePath(String value) {
        basePath = value;
    }

    public void setWorkingPath(String value) {
        workingPath = value;
    }

    public void setTempPath(String value) {
        tempPath = value;
    }

    public void setFixAndroidStack(boolean value) {
        fixAndroidStack = value;
    }

    public void setLogMaxLines(long value) {
        logMaxLines = value;
    }

    public void setDebug(boolean value) {
        debug = value;
    }

    public void setCrashReportSource(String value) {
        crashReportSource = value;
    }

    public void setAppVersion(String value) {
        appVersion = value;
    }

    public void setAppMarketingVersion(String value) {
        appMarketingVersion = value;
    }

    public void setOomKillerEnabled(boolean value) {
        oomKillerEnabled = value;
    }

    public void setOomKillerDisabled(boolean value) {
        oomKillerDisabled = value;
    }

    public void setOomMemoryLimit(long value) {
        oomMemoryLimit = value;
    }

    public void setPowerReportEnabled(boolean value) {
        powerReportEnabled = value;
    }

    public void setPlatformMetadata(String value) {
        platformMetadata = value;
    }
}
