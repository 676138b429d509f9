// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.List;

/** The owner of a connection, filled from PlatformInterface.findConnectionOwner. */
public final class ProcessInfo {
    private final int userId;
    private final String userName;
    private final String processPath;
    private final List<String> packageNames;

    ProcessInfo(int userId, String userName, String processPath, List<String> packageNames) {
        this.userId = userId;
        this.userName = userName;
        this.processPath = processPath;
        this.packageNames = packageNames;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getProcessPath() {
        return processPath;
    }

    public StringIterator packageNames() {
        return new StringList(packageNames);
    }
}
