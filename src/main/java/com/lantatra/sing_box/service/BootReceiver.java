/*
 * Restarts the VPN service in the background after the device boots or the app package is
 * replaced, if the saved settings ask for it. onReceive filters the broadcast, calls goAsync so
 * the work may outlive onReceive, and hands it to a named thread running runBootAction. That
 * method reads ServiceSettings, then checks the service status, the last saved config and VPN
 * consent in turn before asking SingBoxVpnService to start.
 */
package com.lantatra.sing_box.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.lantatra.sing_box.core.Paths;
import com.lantatra.sing_box.core.ServiceSettings;
import com.lantatra.sing_box.core.ServiceState;
import com.lantatra.sing_box.core.ServiceStatus;

public final class BootReceiver extends BroadcastReceiver
{
    @Deprecated
    public static final String TAG = "sing_box";
    private static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        // goAsync has to be called inside onReceive; the returned result keeps the broadcast
        // pending until finish is called.
        final PendingResult pendingResult = goAsync();
        // The start-up work runs off the main thread; the pending result is finished when it is done.
        new Thread(() -> runBootAction(context, action, this, pendingResult), "sing-box-boot").start();
    }

    private static final void runBootAction(Context context, String action, BootReceiver receiver, PendingResult pendingResult)
    {
        try {
            ServiceSettings settings = new ServiceSettings(context);
            boolean isBootCompleted = Intent.ACTION_BOOT_COMPLETED.equals(action);
            // After boot, startOnBoot alone decides; after a package replace, startOnBoot and
            // wasRunning must both be true, so an update does not restart a service that was left
            // off.
            if (isBootCompleted ? !settings.getStartOnBoot() : (!settings.getStartOnBoot() || !settings.getWasRunning())) {
                return;
            }
            if (ServiceState.INSTANCE.getStatus() != ServiceStatus.Stopped) {
                return;
            }
            if (Paths.INSTANCE.readLastConfig(context) == null) {
                Log.i(TAG, "boot start skipped: no last config");
                return;
            }
            // prepare returns an Intent while the user has not yet consented, and a receiver
            // cannot show that consent screen, so the start is dropped.
            if (VpnService.prepare(context) != null) {
                Log.i(TAG, "boot start skipped: VPN permission not granted");
                return;
            }
            // A failing start is caught and only logged, so it does not escape the boot thread.
            try {
                SingBoxVpnService.Companion.start$com_lantatra_sing_box_sing_box_release(context);
            } catch (Throwable it) {
                Log.w(TAG, "boot start failed", it);
            }
        } finally {
            // Runs on every path, including each early return, so the broadcast is always
            // completed.
            pendingResult.finish();
        }
    }

    public static final class Companion
    {
        private Companion()
        {
        }
    }
}
