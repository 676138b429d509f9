/*
 * Stand-in for the system's side of PackageInstaller.Session.commit, whose Robolectric shadow
 * throws away what is written and sends the status receiver an intent without a status. It keeps
 * each file written into the session and reports the outcome through the given IntentSender as
 * Android does: STATUS_SUCCESS when every file is an APK (a zip archive holding
 * AndroidManifest.xml), otherwise STATUS_FAILURE_INVALID with a message. Registered for the tests
 * and the example in robolectric.properties.
 */
package robolectric.install;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    private final Map<String, ByteArrayOutputStream> written = new LinkedHashMap<>();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        written.put(name, file);
        return file;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        String problem = written.isEmpty() ? "No packages staged" : null;
        for (Map.Entry<String, ByteArrayOutputStream> file : written.entrySet()) {
            if (!isApk(file.getValue().toByteArray())) problem = "Failed to parse " + file.getKey() + ": no AndroidManifest.xml";
        }
        Intent status = new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                problem == null ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID);
        if (problem != null) status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK: " + problem);
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isApk(byte[] file) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("AndroidManifest.xml")) return true;
            }
        } catch (IOException e) {
            // Not a zip archive.
        }
        return false;
    }
}
