// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** The app (uid) behind a connection, as found by the platform. */
public final class ConnectionOwner {
    private int userId = -1;
    private String userName = "";
    private List<String> packageNames = new ArrayList<>();

    public int getUserId() {
        return userId;
    }

    public void setUserId(int value) {
        userId = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        userName = value;
    }

    /** Each call gives a fresh iterator over the names that were set. */
    public StringIterator getAndroidPackageNames() {
        return new StringList(packageNames);
    }

    public void setAndroidPackageNames(StringIterator value) {
        packageNames = StringList.drain(value);
    }
}
