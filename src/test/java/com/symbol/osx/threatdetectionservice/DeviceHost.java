package com.symbol.osx.threatdetectionservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.symbol.osx.multiuser.MultiUserManager;
import com.symbol.osx.securestorage.SecureStorageController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

/**
 * The host's part of the device: the folders the service writes to, the "multiuser" system service,
 * the Secure Storage service and the permission of the MDM client and the threats' senders; then the
 * service itself, created and bound.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    public static final File THREAT_FILES = new File("/data/data/com.symbol.osx.threatdetectionservice/files/");
    public static final File RESULTS = new File("/enterprise/device/settings/mdm/autoimport/");
    public static final File KEYS = new File("target/securestorage/keys");
    public static final File SDCARD = new File("target/securestorage/sdcard");
    public static final String PERMISSION =
            "com.symbol.osx.threatdetectionservice.permission.BIND_THREAT_DETECTION_SERVICE_CONTROL";

    public static MultiUserManager multiUser;
    // The service binds Secure Storage once per class loader, so there is one for every start
    private static final SecureStorageController secureStorage = new SecureStorageController(KEYS, SDCARD);

    public static IBinder start() {
        THREAT_FILES.mkdirs();
        RESULTS.mkdirs();
        KEYS.mkdirs();
        SDCARD.mkdirs();

        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(application);
        multiUser = new MultiUserManager();
        host.setSystemService("multiuser", multiUser);
        Intent secureStorageIntent = new Intent("com.symbol.osx.securestorage.SecureStorageController")
                .setPackage("com.symbol.osx.securestorage");
        host.setComponentNameAndServiceForBindServiceForIntent(secureStorageIntent,
                new ComponentName("com.symbol.osx.securestorage", "com.symbol.osx.securestorage.SecureStorageController"),
                secureStorage);
        host.grantPermissions(PERMISSION);

        ThreatDetectionService service = Robolectric.buildService(ThreatDetectionService.class).create().get();
        IBinder binder = service.onBind(new Intent(application, ThreatDetectionService.class));
        shadowOf(Looper.getMainLooper()).idle();
        return binder;
    }

    @Test
    public void printDescriptor() throws Exception {
        System.out.println(start().getInterfaceDescriptor());
    }
}
