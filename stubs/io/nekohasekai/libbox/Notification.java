// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** A notification the core asks the platform to show. */
public final class Notification {
    private final String identifier;
    private final String typeName;
    private final int typeID;
    private final String title;
    private final String subtitle;
    private final String body;
    private final String openURL;

    Notification(String identifier, String typeName, int typeID, String title, String subtitle, String body,
            String openURL) {
        this.identifier = identifier;
        this.typeName = typeName;
        this.typeID = typeID;
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.openURL = openURL;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getTypeID() {
        return typeID;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }

    public String getOpenURL() {
        return openURL;
    }
}
