/*
 * Checks each countermeasure the service runs when a threat fires. Each check enables the MDM
 * console threat with a list of actions, then broadcasts the console intent so the service detects
 * that threat and runs them. The outcome is read back from the device state that DeviceHost sets
 * up: the key and SD card folders, the multiuser service and the package manager. The
 * ThreatResults.xml log and the broadcasts sent are checked too. ServiceTestBase restarts the
 * service from empty folders before every test, but within one test the log and the device state
 * carry over from one fire() to the next.
 */
package com.symbol.osx.threatdetectionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.junit.Test;

import java.io.File;

public class CounterMeasuresTest extends ServiceTestBase {

    /** Sets the MDM console threat with these actions and has the device report it. */
    void fire(String... actions) throws Exception {
        // Transaction code 3 saves the third entry of ThreatDetectionServiceTest.THREATS,
        // "MDMConsoleCommand". The true argument enables it, and the Bundle carries the actions
        // under keys "1", "2" and so on.
        assertTrue(setThreat(3, true, actions(actions)));
        // The console threat is enabled by the line above, so this broadcast counts as a
        // detection. broadcast() idles the main looper, so actions run on that looper have
        // finished when it returns.
        broadcast(new Intent("com.symbol.osx.mdmadmin.GOT_MDM_CONSOLE").putExtra("msg", "wipe"));
    }

    @Test
    public void unsolicitedNotifyStartsTheActivity() throws Exception {
        // For 1001 the three params are a package, an activity name and a message. The test
        // expects the class name to be the package and the activity joined by a dot:
        // "com.example.alert" and "AlertActivity" give "com.example.alert.AlertActivity".
        fire("1001|com.example.alert|AlertActivity|Device is compromised");
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("com.example.alert.AlertActivity", started.getComponent().getClassName());
        assertEquals("Device is compromised", started.getStringExtra("AlertMessage"));
    }

    @Test
    public void dataWipeBroadcastsMasterClear() throws Exception {
        // Splitting with a limit of -1 turns "1002|||" into four elements, "1002" and three empty
        // strings, so each param keeps its position.
        fire("1002|||");
        assertTrue(sentActions().contains("android.intent.action.MASTER_CLEAR"));
    }

    @Test
    public void secureStorageWipeRevokesEveryKey() throws Exception {
        // Each file in KEYS is one key for the Secure Storage controller that DeviceHost binds,
        // and getKeyList reports it by file name.
        new File(DeviceHost.KEYS, "vpn").createNewFile();
        new File(DeviceHost.KEYS, "mail").createNewFile();
        fire("1003|||");
        assertEquals(0, DeviceHost.KEYS.list().length);
        assertTrue(results().contains("Successfully Wiped all Secure Store keys"));

        // File.delete cannot remove a folder that has something in it, so revoking "vpn" fails
        // here. The test expects "mail" to be revoked anyway and an error to be logged.
        new File(DeviceHost.KEYS, "vpn/certificate").mkdirs(); // a key that Secure Storage cannot revoke
        new File(DeviceHost.KEYS, "mail").createNewFile();
        fire("1003|||");
        assertFalse(new File(DeviceHost.KEYS, "mail").exists());
        assertTrue(results().contains("Error Wiping Secure Store keys"));
    }

    @Test
    public void sdCardFormatEmptiesTheCardOrReportsItMissing() throws Exception {
        new File(DeviceHost.SDCARD, "photos").mkdir();
        new File(DeviceHost.SDCARD, "photos/one.jpg").createNewFile();
        fire("1004|||");
        // The controller empties the card recursively, so both photos/one.jpg and the photos
        // folder go, leaving the card folder itself.
        assertEquals(0, DeviceHost.SDCARD.list().length);
        assertTrue(results().contains("Successfully Formatted SD card"));

        // With the folder gone, isSdcardMounted returns false and the service must report the card
        // as missing instead of formatting it.
        DeviceHost.SDCARD.delete();
        fire("1004|||");
        assertTrue(results().contains("Error SD card is not mounted"));
    }

    @Test
    public void resetAllUsersPassword() throws Exception {
        DeviceHost.multiUser.passwords.put("alice", "a");
        DeviceHost.multiUser.passwords.put("bob", "b");
        // For 1005 the first param is the new password, applied to every user in the multiuser
        // service.
        fire("1005|secret||");
        assertEquals("secret", DeviceHost.multiUser.passwords.get("alice"));
        assertEquals("secret", DeviceHost.multiUser.passwords.get("bob"));
    }

    @Test
    public void resetUserPasswordChangesThatUserAlone() throws Exception {
        DeviceHost.multiUser.passwords.put("alice", "a");
        DeviceHost.multiUser.passwords.put("bob", "b");
        // For 1006 the first param is the user and the second the password. setEncryptedPassword
        // refuses a user it does not hold, so carol is not added and the service logs the failure.
        fire("1006|alice|secret|", "1006|carol|secret|");
        assertEquals("secret", DeviceHost.multiUser.passwords.get("alice"));
        assertEquals("b", DeviceHost.multiUser.passwords.get("bob"));
        assertFalse(DeviceHost.multiUser.passwords.containsKey("carol"));
        assertTrue(results().contains("Not able to reset the Password for user: carol"));
    }

    @Test
    public void brickDeviceLogsOutOrLocks() throws Exception {
        // With multiuser on and a user active, the brick action logs that user out and does not
        // lock.
        DeviceHost.multiUser.multiUserEnabled = true;
        DeviceHost.multiUser.activeUser = "alice";
        fire("1007|||");
        assertEquals("", DeviceHost.multiUser.getActiveUser());
        assertFalse(DeviceHost.multiUser.locked);

        DeviceHost.multiUser.multiUserEnabled = false;
        // With multiuser off, a secure keyguard that is not locked must lead the service to call
        // lockNow.
        KeyguardManager keyguard = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setKeyguardLocked(false);
        fire("1007|||");
        assertTrue(DeviceHost.multiUser.locked);
    }

    @Test
    public void selectedApplicationWipe() throws Exception {
        // Flags 0 and FLAG_SYSTEM decide whether the wipe may uninstall the package.
        install("com.example.game", null, 0);
        install("com.example.phone", null, ApplicationInfo.FLAG_SYSTEM);
        PackageManager packageManager = application.getPackageManager();

        // For 1008 the package name is the third param.
        fire("1008|||com.example.game", "1008|||com.example.phone", "1008|||com.example.missing");
        // Robolectric holds uninstalls until their pending callbacks run, so removal is only
        // visible after this call.
        shadowOf(packageManager).doPendingUninstallCallbacks();
        assertFalse(installed("com.example.game"));
        assertTrue(installed("com.example.phone"));
        assertTrue(results().contains("This is a system package and hence cannot be uninstalled"));
        assertTrue(results().contains("Error: Package not found:com.example.missing"));
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * mapped to false.
     */
    boolean installed(String packageName) {
        try {
            return application.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Test
    public void sdCardFirstThenDataWipeThenTheRest() throws Exception {
        DeviceHost.multiUser.passwords.put("alice", "a");
        // The actions are given as password reset, data wipe, SD card. The log must still show the
        // SD card first and the data wipe second.
        fire("1005|secret||", "1002|||", "1004|||");
        String log = results();
        int sdcard = log.indexOf("<sdcardWipe>");
        int dataWipe = log.indexOf("<DataWipe>");
        int rest = log.indexOf("<PasswordReset>");
        // indexOf gives -1 for a missing tag, so these comparisons also require all three tags to
        // be present. The log is passed as the message so that a failure shows it.
        assertTrue(log, sdcard >= 0 && sdcard < dataWipe && dataWipe < rest);
    }
}
