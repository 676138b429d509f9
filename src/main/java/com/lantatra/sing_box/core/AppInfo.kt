/*
 * Resolves an icon, display label and launcher intent for the running app, each falling back to
 * platform or package defaults, and wraps the intent in an immutable PendingIntent.
 */
package com.lantatra.sing_box.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object AppInfo {
    val immutableFlag: Int = PendingIntent.FLAG_IMMUTABLE

    fun iconResource(context: Context, iconName: String?): Int {
        if (!iconName.isNullOrBlank()) {
            val resources = context.resources
            // Drawable is checked before mipmap; getIdentifier returns 0 when absent, which moves
            // on to the app icon, then the stock lock icon.
            listOf("drawable", "mipmap").forEach { type ->
                val resourceId =
                    resources.getIdentifier(iconName, type, context.packageName)
                if (resourceId != 0) return resourceId
            }
        }

        val applicationIcon = context.applicationInfo.icon
        return if (applicationIcon != 0) {
            applicationIcon
        } else {
            android.R.drawable.ic_lock_lock
        }
    }

    /**
     * A thrown exception or blank label falls back to the package name.
     */
    fun label(context: Context): String =
        runCatching { context.applicationInfo.loadLabel(context.packageManager).toString() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: context.packageName

    fun launchIntent(context: Context): Intent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // NEW_TASK allows starting from a non-activity context; REORDER_TO_FRONT brings an
            // existing instance forward.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            )
        }

    fun launchPendingIntent(context: Context, requestCode: Int = 0): PendingIntent? {
        val intent = launchIntent(context) ?: return null
        // UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
