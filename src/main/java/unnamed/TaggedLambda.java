/*
 * Small Function0 bodies told apart by id, each using the one object it captured.
 * Kind 4 builds a ServiceHolder's ServiceState from the holder's engine and config.
 * Kind 9 lists the packages whose activities handle captive-portal sign-in, for a MainActivity.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import dev.airport.airport_mobile.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

public final class TaggedLambda implements Function0<Object> {
    public final int id;
    public final Object captured;

    public TaggedLambda(int id, Object captured) {
        this.id = id;
        this.captured = captured;
    }

    @Override
    public Object invoke() {
        switch (id) {
            case 4: {
                ServiceHolder holder = (ServiceHolder) captured;
                return new ServiceState(holder.engine, holder.config);
            }
            case 9: {
                Intent signIn = new Intent(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN);
                List<String> packages = new ArrayList<>();
                for (ResolveInfo info : ((MainActivity) captured).getPackageManager().queryIntentActivities(signIn, 0)) {
                    if (!packages.contains(info.activityInfo.packageName)) {
                        packages.add(info.activityInfo.packageName);
                    }
                }
                return packages;
            }
            default:
                throw new IllegalArgumentException("Unknown lambda id " + id);
        }
    }
}
