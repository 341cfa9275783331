/*
 * Tests the service's setup, its saved configuration and its detections through binder calls and
 * the broadcasts it reacts to. Transaction codes 1 to 6 set the threats in THREATS order, and code
 * n writes the file THREATS[n-1] in THREAT_FILES as JSON. Code 7 clears the logs and 8 dumps the
 * configuration. Code 9 returns the watched MDM client package and 10 registers one. Checks read
 * the saved files, the broadcasts sent and the ThreatResults.xml log.
 */
package com.symbol.osx.threatdetectionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class ThreatDetectionServiceTest extends ServiceTestBase {
    /**
     * The order matches the transaction codes: index 0 belongs to code 1.
     */
    static final String[] THREATS = {"MaxPasswordLimit", "MDMClientRemoval", "MDMConsoleCommand", "EasCommand",
            "RootedDevice", "WifiDisconnectTimeout"};

    @Test
    public void startWritesDefaultThreatsAndStartsRootDetection() throws Exception {
        for (String threat : THREATS) {
            // These default files exist straight after start, before any setThreat call.
            assertTrue(threat, new File(DeviceHost.THREAT_FILES, threat).exists());
        }
        // No MDM client package is returned until one has been registered through code 10.
        assertNull(call(9).readString());
        assertTrue(sentActions().contains("com.symbol.osx.rootdetection.ROOT_DETECTION_START"));
    }

    @Test
    public void eachThreatIsSavedWithItsActions() throws Exception {
        for (int code = 1; code <= 6; code++) {
            // Code 6 takes an extra Integer. The value 2 is saved as "timeout":120000, that is 2 ×
            // 60000.
            Object[] args = code == 6 ? new Object[] {true, actions("1002|||"), 2} : new Object[] {true, actions("1002|||")};
            assertTrue(setThreat(code, args));
            String saved = read(new File(DeviceHost.THREAT_FILES, THREATS[code - 1]));
            assertTrue(saved, saved.contains(code == 6 ? "\"timeout\":120000" : "\"enable\":true"));
            // Action type 1002 is saved under its name, "Data Wipe".
            assertTrue(saved, saved.contains("Data Wipe"));
        }
        // Six occurrences split the log into seven pieces, provided text follows the last one,
        // since split drops a trailing empty piece.
        assertEquals(7, results().split("Successfully saved configuration").length);
    }

    @Test
    public void threatSettingsAreRefused() throws Exception {
        // call() writes a null Bundle as 0, and the service refuses the EAS threat without
        // actions.
        assertFalse(setThreat(4, true, null));
        assertTrue(results().contains("Error saving configuration for EAS Command Threat"));
        // A zero timeout is refused for enabling, yet the next check shows the file still records
        // "timeout":0.
        assertFalse(setThreat(6, true, actions("1002|||"), 0));
        assertTrue(results().contains("Error cannot enable WifiThreat with 0 timeout"));
        assertTrue(read(new File(DeviceHost.THREAT_FILES, "WifiDisconnectTimeout")).contains("\"timeout\":0"));
    }

    @Test
    public void enabledThreatsAreDetected() throws Exception {
        // Each row holds the setThreat code, the intent that reports the threat, the suffix of the
        // THREAT_ action the service broadcasts, and the text expected in the log.
        Object[][] detections = {
                {1, new Intent("com.symbol.osx.multiuser.MAX_FAILED_LOGIN_ATTEMPTS"), "THREAT_MAX_PASSWORD_RETRY", "Maximum password entry"},
                {5, new Intent("com.symbol.osx.rootdetection.ROOT_STATUS").putExtra("RootStatus", true), "THREAT_ROOTED_DEVICE", "Device is Rooted"},
                {3, new Intent("com.symbol.osx.mdmadmin.GOT_MDM_CONSOLE").putExtra("msg", "console says"), "THREAT_MDM_CONSOLE", "console says"},
                {4, new Intent("com.symbol.osx.keyguard.EAS_COMMAND_INTENT").putExtra("msg", "eas says"), "THREAT_EAS_COMMAND", "eas says"}};
        for (Object[] detection : detections) {
            // Clears the previous row's THREAT_ and MASTER_CLEAR intents so that they cannot
            // satisfy this row's checks.
            shadowOf(application).clearBroadcastIntents();
            broadcast((Intent) detection[1]);
            // Before its threat is enabled, the same broadcast must trigger nothing.
            assertFalse(sentActions().contains("com.symbol.osx.threatdetectionservice." + detection[2]));

            setThreat((Integer) detection[0], true, actions("1002|||"));
            broadcast((Intent) detection[1]);
            assertTrue(sentActions().contains("com.symbol.osx.threatdetectionservice." + detection[2]));
            assertTrue(sentActions().contains("android.intent.action.MASTER_CLEAR"));
            // The 1002 action turns into MASTER_CLEAR, and for the console and EAS rows the logged
            // text is the intent's "msg" extra.
            assertTrue(results().contains((String) detection[3]));
        }
    }

    @Test
    public void rootStatusFalseIsNoThreat() throws Exception {
        setThreat(5, true, actions("1002|||"));
        broadcast(new Intent("com.symbol.osx.rootdetection.ROOT_STATUS").putExtra("RootStatus", false));
        assertFalse(sentActions().contains("com.symbol.osx.threatdetectionservice.THREAT_ROOTED_DEVICE"));
        assertFalse(sentActions().contains("android.intent.action.MASTER_CLEAR"));
    }

    @Test
    public void mdmClientIsWatchedOutsideDataApp() throws Exception {
        // The apk lies in a temp folder outside /data/app.
        File apk = systemApk();
        install("com.example.mdm", apk.getAbsolutePath(), 0);
        install("com.example.dataapp", "/data/app/DataClient.apk", 0);

        // Code 10 returns 0 for a package that is not installed, -1 for one installed under
        // /data/app, and 1 for the client outside it.
        assertEquals(0, call(10, "com.example.unknown").readInt());
        assertEquals(-1, call(10, "com.example.dataapp").readInt());
        assertNull(call(9).readString());
        setThreat(2, true, actions("1002|||"));
        assertEquals(1, call(10, "com.example.mdm").readInt());
        assertEquals("com.example.mdm", call(9).readString());

        apk.delete();
        // Deleting the apk is seen by a watcher thread of the service, not by a broadcast, so the
        // test polls for the intents.
        assertTrue(awaitBroadcast("com.symbol.osx.threatdetectionservice.THREAT_MDMADMIN_APK"));
        assertTrue(awaitBroadcast("android.intent.action.MASTER_CLEAR"));
        assertTrue(results().contains("MdmClient.apk was Deleted"));
    }

    /** An MDM client's apk in a system folder of its own; each test's watcher has its own folder. */
    static File systemApk() throws Exception {
        // createTempDirectory makes a new unique folder on every call, so the watchers of separate
        // tests never share one.
        File apk = new File(Files.createTempDirectory(new File("target").toPath(), "system-app").toFile(), "MdmClient.apk");
        apk.createNewFile();
        return apk;
    }

    @Test
    public void configurationIsDumpedAndLogsCleared() throws Exception {
        File dump = new File(DeviceHost.RESULTS, "threatconfig.dump");
        // Code 8 with no arguments writes threatconfig.dump, holding one JSON object keyed by each
        // threat's name.
        assertTrue(setThreat(8));
        for (String threat : THREATS) {
            assertTrue(read(dump).contains("{\"" + threat + "\":"));
        }

        assertTrue(setThreat(7));
        assertFalse(dump.exists());
        // Code 7 deletes the dump and empties the log, so the earlier dump message is gone and
        // only the clear message remains.
        assertFalse(results().contains("Configuration is dumped"));
        assertTrue(results().contains("Log files ThreatResults.xml and threatconfig.dump are cleared"));

        new File(DeviceHost.THREAT_FILES, "RootedDevice").delete();
        // With a threat file missing, the dump fails and logs that threat's name.
        assertFalse(setThreat(8));
        assertTrue(results().contains("Configuration missing for threats:  RootedDevice"));
    }

    @Test
    public void restartReloadsThreatsAndMdmClientWatcher() throws Exception {
        File apk = systemApk();
        // These files and preferences are written before DeviceHost.start runs again, so the new
        // service loads them. They give a 1000 ms Wi-Fi timeout with a data wipe, the stored MDM
        // client path, and an enabled password threat.
        Files.write(new File(DeviceHost.THREAT_FILES, "WifiDisconnectTimeout").toPath(),
                "{\"WifiDisconnectTimeout\":{\"timeout\":1000,\"KEY_0\":[\"Data Wipe\",\"\",\"\",\"\"]}}".getBytes("UTF-8"));
        application.getSharedPreferences("ThreatPref", 0).edit().putString("key_package_name", "com.example.mdm")
                .putString("key_path_name", apk.getParent() + "/").putString("key_app_name", "MdmClient.apk").commit();
        Files.write(new File(DeviceHost.THREAT_FILES, "MaxPasswordLimit").toPath(),
                "{\"MaxPasswordLimit\":{\"enable\":true}}".getBytes("UTF-8"));
        binder = DeviceHost.start();

        assertEquals("com.example.mdm", call(9).readString());
        broadcast(new Intent("com.symbol.osx.multiuser.MAX_FAILED_LOGIN_ATTEMPTS"));
        assertTrue(sentActions().contains("com.symbol.osx.threatdetectionservice.THREAT_MAX_PASSWORD_RETRY"));
        // A clear sent within the 1000 ms timeout must cancel the disconnect threat; waiting 1500
        // ms shows that nothing fired.
        broadcast(new Intent("com.symbol.osx.wifi.WIFI_THREAT_DETECTED"));
        broadcast(new Intent("com.symbol.osx.wifi.WIFI_THREAT_CLEAR"));
        Thread.sleep(1500);
        assertFalse(sentActions().contains("com.symbol.osx.threatdetectionservice.THREAT_MAX_WIFI_DISCONNECT"));

        broadcast(new Intent("com.symbol.osx.wifi.WIFI_THREAT_DETECTED"));
        // Without a clear, the threat fires after the timeout from a thread of the service, so the
        // test polls instead of relying on the looper.
        assertTrue(awaitBroadcast("com.symbol.osx.threatdetectionservice.THREAT_MAX_WIFI_DISCONNECT"));
        assertTrue(awaitBroadcast("android.intent.action.MASTER_CLEAR"));

        apk.delete();
        assertTrue(awaitBroadcast("com.symbol.osx.threatdetectionservice.THREAT_MDMADMIN_APK"));
    }

    @Test
    public void callerOrSenderWithoutPermissionIsRefused() throws Exception {
        setThreat(1, true, actions("1002|||"));
        // Once the permission is denied, the service must ignore the broadcast and refuse binder
        // calls; the refusal reaches the test as a SecurityException through reply.readException.
        shadowOf(application).denyPermissions(DeviceHost.PERMISSION);
        broadcast(new Intent("com.symbol.osx.multiuser.MAX_FAILED_LOGIN_ATTEMPTS"));
        assertFalse(sentActions().contains("android.intent.action.MASTER_CLEAR"));
        try {
            setThreat(7);
            fail();
        } catch (SecurityException expected) {
        }
    }
}
