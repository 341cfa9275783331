/*
 * Base for the service tests. Before each test it deletes the service's threat, results, key and
 * SD card folders, then starts a fresh service through DeviceHost.start and keeps its binder.
 * Tests drive the service as outside processes would. call() writes a raw binder transaction and
 * setThreat() reads its boolean reply. broadcast() sends an intent and drains the main looper.
 * Other helpers read back the broadcasts sent and the ThreatResults.xml log.
 */
package com.symbol.osx.threatdetectionservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the service from empty folders and calls it as an MDM client and the device do. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    /**
     * Written as the interface token at the head of every transaction; DeviceHost.printDescriptor
     * prints the descriptor the service reports.
     */
    static final String DESCRIPTOR = "com.symbol.osx.threatdetectionservice.IThreatDetectionService";
    final Application application = RuntimeEnvironment.getApplication();
    IBinder binder;

    @Before
    public void startFromEmptyFolders() {
        // DeviceHost.start recreates these with mkdirs, so each test begins with them empty.
        for (File folder : new File[] {DeviceHost.THREAT_FILES, DeviceHost.RESULTS, DeviceHost.KEYS, DeviceHost.SDCARD}) {
            delete(folder);
        }
        binder = DeviceHost.start();
    }

    /**
     * Deletes depth-first, because File.delete fails on a folder that still has entries. listFiles
     * returns null for a plain file or a missing path, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Actions as "type|param1|param2|param3", put under the keys "1", "2", ... */
    static Bundle actions(String... actions) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < actions.length; i++) {
            // The -1 limit keeps trailing empty strings: "1002|||" gives four elements, where the
            // default split would give only "1002".
            bundle.putStringArrayList(Integer.toString(i + 1), new ArrayList<String>(Arrays.asList(actions[i].split("\\|", -1))));
        }
        return bundle;
    }

    /** Binder transaction as a client's process sends it; args are a Boolean, a Bundle (or null), an Integer or a String. */
    Parcel call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        for (Object arg : args) {
            // A null argument fails every instanceof, so it falls through to its own branch. Any
            // other type reaches the Bundle cast and throws ClassCastException.
            if (arg instanceof Boolean) {
                data.writeInt((Boolean) arg ? 1 : 0);
            } else if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg == null) {
                // Follows the Parcel convention for a nullable object: 0 stands for null, while 1
                // is followed by the Bundle's contents.
                data.writeInt(0);
            } else {
                data.writeInt(1);
                ((Bundle) arg).writeToParcel(data, 0);
            }
        }
        binder.transact(code, data, reply, 0);
        // Rethrows an exception that the service wrote into the reply, such as the
        // SecurityException expected in callerOrSenderWithoutPermissionIsRefused. The reply is
        // then positioned at the result.
        reply.readException();
        return reply;
    }

    boolean setThreat(int code, Object... args) throws Exception {
        // Any nonzero int reads as true, matching the 1 or 0 that a boolean result is written as.
        return call(code, args).readInt() != 0;
    }

    void broadcast(Intent intent) {
        application.sendBroadcast(intent);
        // Idling runs the receivers queued on the main looper before this returns. It does not
        // wait for the service's other threads; awaitBroadcast does that.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> sentActions() {
        List<String> sent = new ArrayList<String>();
        // Lists every intent the application has broadcast, the service's included, since start or
        // since the last clearBroadcastIntents.
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            sent.add(intent.getAction());
        }
        return sent;
    }

    static String read(File file) throws Exception {
        // A missing file reads as empty, so contains() checks fail instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    static String results() throws Exception {
        return read(new File(DeviceHost.RESULTS, "ThreatResults.xml"));
    }

    void install(String packageName, String apkPath, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A null path leaves publicSourceDir unset; ThreatDetectionServiceTest passes real paths
        // to tell a /data/app install from one outside it.
        info.applicationInfo.publicSourceDir = apkPath;
        info.applicationInfo.flags = flags;
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    /** Waits up to five seconds for a broadcast from one of the service's own threads. */
    boolean awaitBroadcast(String action) throws Exception {
        // 50 waits of 100 ms make five seconds, and the loop ends early once the action shows up.
        for (int i = 0; i < 50 && !sentActions().contains(action); i++) {
            Thread.sleep(100);
        }
        return sentActions().contains(action);
    }
}
