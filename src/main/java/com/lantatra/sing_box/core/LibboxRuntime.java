/*
 * Prepares libbox once per process. ensureSetup creates the files, sing-box and cache directories,
 * fills SetupOptions from those paths, ServiceSettings' log line limit and debug flag, the app's
 * version code and name, and a small JSON platform description, then calls Libbox.setup. A static
 * volatile flag, checked before and after taking a static lock, makes concurrent first callers run
 * the setup only once. isSetup reads the same flag without locking.
 */
package com.lantatra.sing_box.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

/**
 * Lazily sets up the in-process `libbox` runtime, once per process.
 * <br><br>
 * The first [ensureSetup] call performs the setup; every later call is a no-op. Use [isSetup] to
 * check whether it has happened.
 */
public final class LibboxRuntime {

    // Setup flags are process-wide; one instance serves every caller.
    public static final LibboxRuntime INSTANCE = new LibboxRuntime();

    private static final String TAG = "sing_box";

    private static final Object lock = new Object();
    /**
     * Volatile so the unlocked read in ensureSetup sees the write made under the lock by another
     * thread.
     */
    private static volatile boolean isSetup = false;

    private LibboxRuntime() {
    }

    /**
     * Performs the one-time libbox setup for this process; later calls are no-ops. Setup failures
     * propagate to the caller.
     */
    public void ensureSetup(Context context) {
        // This unlocked check is repeated under the lock because two threads can both pass it
        // before either finishes setup.
        if (isSetup) {
            return;
        }
        synchronized (lock) {
            if (isSetup) {
                return;
            }
            Context appContext = context.getApplicationContext();
            ServiceSettings settings = new ServiceSettings(Objects.requireNonNull(appContext));

            Paths paths = Paths.INSTANCE;
            File baseDir = paths.baseDir(appContext);
            // The boolean results of mkdirs are ignored, so a directory that already exists does
            // not stop setup.
            baseDir.mkdirs();
            File workingDir = paths.workingDir(appContext);
            workingDir.mkdirs();
            File tempDir = paths.tempDir(appContext);
            tempDir.mkdirs();

            // A failure to set the locale is only logged, so setup continues.
            try {
                Libbox.setLocale(Locale.getDefault().toLanguageTag());
            } catch (Throwable e) {
                Log.d(TAG, "set locale: " + e.getMessage());
            }

            SetupOptions setupOptions = new SetupOptions();
            setupOptions.setBasePath(baseDir.getPath());
            setupOptions.setWorkingPath(workingDir.getPath());
            setupOptions.setTempPath(tempDir.getPath());
            setupOptions.setFixAndroidStack(fixAndroidStack(appContext));
            // Log line limit and debug flag are read from ServiceSettings once, at the moment
            // setup runs.
            setupOptions.setLogMaxLines(settings.getLogMaxLines());
            setupOptions.setDebug(settings.getDebug());
            setupOptions.setCrashReportSource("sing_box");
            setupOptions.setAppVersion(appVersionCode(appContext));
            setupOptions.setAppMarketingVersion(appVersionName(appContext));
            setupOptions.setOomKillerEnabled(false);
            setupOptions.setOomKillerDisabled(true);
            setupOptions.setOomMemoryLimit(0L);
            setupOptions.setPowerReportEnabled(false);
            // Example: with RELEASE "14" and SDK_INT 34 this builds {"os":"Android 14","sdk":34}.
            final String platformMetadata = "{\"os\":\"Android " + Build.VERSION.RELEASE
                + "\",\"sdk\":" + Build.VERSION.SDK_INT + "}";
            setupOptions.setPlatformMetadata(platformMetadata);

            // If setup throws, isSetup stays false and the exception leaves the synchronized
            // block, so the next ensureSetup call tries the whole setup again.
            Libbox.setup(setupOptions);
            isSetup = true;
            Log.i(TAG, "libbox " + Libbox.version() + " set up in " + workingDir.getPath());
        }
    }

    /**
     * Returns whether the runtime has been set up in this process.
     */
    public boolean isSetup() {
        return isSetup;
    }

    private String appVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String str = packageInfo.versionName;
            // A null versionName becomes "", and any lookup failure also returns "".
            return str == null ? "" : str;
        } catch (Throwable e) {
            return "";
        }
    }

    private String appVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28 and also carries the major version in its high
            // 32 bits; older releases use the int versionCode. Any failure yields "0".
            if (Build.VERSION.SDK_INT >= 28) {
                return String.valueOf(packageInfo.getLongVersionCode());
            }
            return String.valueOf(packageInfo.versionCode);
        } catch (Throwable e) {
            return "0";
        }
    }

    // Enabled for debuggable apps or on API 28 and later.
    private boolean fixAndroidStack(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        return Build.VERSION.SDK_INT >= 28;
    }
}
