/*
 * The work behind NetworkChannelHandler's app queries, run by a ChannelTask off the main thread.
 * Mode 0 lists the installed apps as maps of packageName, label and system, in the package manager's
 * order; mode 1 gives the icon of the app named by the call's packageName argument as PNG bytes, or
 * null when no such app is installed.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import dev.airport.airport_mobile.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;

public final class AppInfoLoader implements Function0<Object> {
    public final MainActivity activity;
    public final MethodCall call;
    public final int mode;

    public AppInfoLoader(MainActivity activity, MethodCall call, int mode) {
        this.activity = activity;
        this.call = call;
        this.mode = mode;
    }

    @Override
    public Object invoke() {
        PackageManager pm = activity.getPackageManager();
        if (mode == 0) {
            List<Map<String, Object>> apps = new ArrayList<>();
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                Map<String, Object> app = new HashMap<>();
                app.put("packageName", info.packageName);
                app.put("label", info.loadLabel(pm).toString());
                app.put("system", (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                apps.add(app);
            }
            return apps;
        }
        String packageName = call.argument("packageName");
        Drawable icon;
        try {
            icon = pm.getApplicationIcon(packageName == null ? "" : packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        Bitmap bitmap = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
        if (bitmap == null) {
            // Other drawables (adaptive icons, vectors) are drawn at their own size, or 96 px.
            int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 96;
            int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 96;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, width, height);
            icon.draw(new Canvas(bitmap));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
