/*
 * The background half of a NetworkChannelHandler call, run on a new thread. Kind 12 runs work, a
 * Function0, and answers its value; kind 11 installs the APK whose path is work through a
 * PackageInstaller session and answers true once the installer reports success. Every answer is
 * sent on the main thread; a failure answers an error instead.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;

import dev.airport.airport_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.functions.Function0;

public final class ChannelTask implements Runnable {
    public final Object work;
    public final MainActivity activity;
    public final MethodChannel.Result result;
    public final int kind;

    public ChannelTask(Object work, MainActivity activity, MethodChannel.Result result, int kind) {
        this.work = work;
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 11) {
                install((String) work);
            } else {
                Object value = ((Function0<?>) work).invoke();
                activity.runOnUiThread(() -> result.success(value));
            }
        } catch (Throwable th) {
            String code = kind == 11 ? "install" : "failed";
            activity.runOnUiThread(() -> result.error(code, String.valueOf(th.getMessage()), null));
        }
    }

    /** Writes the APK into a new session and commits it; the answer comes from the status receiver. */
    private void install(String path) throws Exception {
        File apk = new File(path);
        Context app = activity.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            }
            session.commit(statusReceiver(app, id));
        } catch (Exception e) {
            installer.abandonSession(id);
            throw e;
        }
    }

    /**
     * Registers a receiver for the session's status: it shows the system's confirmation screen when
     * the user must approve, and answers once the install succeeds or fails.
     */
    private IntentSender statusReceiver(Context app, int id) {
        String action = app.getPackageName() + ".INSTALL_STATUS." + id;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return;
                }
                app.unregisterReceiver(this);
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    result.success(Boolean.TRUE);
                } else {
                    result.error("install", String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)), null);
                }
            }
        };
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        // Mutable so the installer can add its status extras; the package keeps it explicit.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        Intent status = new Intent(action).setPackage(app.getPackageName());
        return PendingIntent.getBroadcast(app, id, status, flags).getIntentSender();
    }
}
