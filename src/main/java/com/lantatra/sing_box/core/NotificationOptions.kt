/*
 * Describes how a foreground notification is set up: its channel, text, icon, and whether traffic
 * and a stop action appear. fromMap turns a loosely typed map, such as channel arguments, into
 * these options, using the defaults wherever a key is absent, blank or of the wrong type.
 */
package com.lantatra.sing_box.core

data class NotificationOptions(
    val channelId: String = DEFAULT_CHANNEL_ID,
    val channelName: String = DEFAULT_CHANNEL_NAME,
    val title: String? = null,
    val content: String = DEFAULT_CONTENT,
    val icon: String? = null,
    val showTraffic: Boolean = true,
    val showStopAction: Boolean = true,
    val stopActionTitle: String = DEFAULT_STOP_TITLE,
    val sessionName: String? = null,
) {
    companion object {
        const val DEFAULT_CHANNEL_ID = "sing_box_vpn"
        const val DEFAULT_CHANNEL_NAME = "VPN"
        const val DEFAULT_CONTENT = "Connected"
        const val DEFAULT_STOP_TITLE = "Stop"

        fun fromMap(map: Map<*, *>?): NotificationOptions {
            // A null map yields all defaults, so title, icon and sessionName stay null.
            if (map == null) return NotificationOptions()
            return NotificationOptions(
                channelId = map.readString("notificationChannelId") ?: DEFAULT_CHANNEL_ID,
                channelName = map.readString("notificationChannelName") ?: DEFAULT_CHANNEL_NAME,
                title = map.readString("notificationTitle"),
                content = map.readString("notificationContent") ?: DEFAULT_CONTENT,
                icon = map.readString("notificationIcon"),
                showTraffic = map.readBoolean("showTrafficInNotification", true),
                showStopAction = map.readBoolean("showStopAction", true),
                stopActionTitle = map.readString("stopActionTitle") ?: DEFAULT_STOP_TITLE,
                sessionName = map.readString("sessionName"),
            )
        }

        /**
         * Any non-Boolean value, for example the string "false", falls back to the default rather
         * than failing.
         */
        private fun Map<*, *>.readBoolean(
            key: String,
            default: Boolean,
        ): Boolean = this[key] as? Boolean ?: default

        /**
         * Blank strings count as missing, so {"notificationContent": " "} gives DEFAULT_CONTENT.
         */
        private fun Map<*, *>.readString(key: String): String? =
            (this[key] as? String)?.takeIf { it.isNotBlank() }
    }
}
