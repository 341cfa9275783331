/*
 * Runs a background service that watches for security threats and applies configured
 * countermeasures. At startup it loads one JSON settings file per threat into in-memory threat
 * objects, registers a receiver for threat broadcasts and restarts a file watcher on the MDM
 * client's app folder. Incoming intents, the watcher and a one-shot Wi-Fi timer call
 * prepareCounterMeasures, which runs the stored actions (wipes, password resets, locking,
 * uninstall, alerts). A permission-checked binder interface rewrites both the in-memory objects
 * and the JSON files. Every outcome is appended as an XML element to a results file.
 */
package com.symbol.osx.threatdetectionservice;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.UserHandle;
import android.util.Log;
import android.util.Xml;

import com.symbol.osx.multiuser.MultiUserManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Sticky Android service whose state lives in the six threat objects, the per-threat JSON files
 * and the shared preferences, all kept in step by the binder setters.
 */
public class ThreatDetectionService extends android.app.Service {
    /**
     * Becomes true in onCreate only when msthreatdetection.symbolSecurityAuthenticate() returns a
     * non-null value.
     */
    private static boolean bModuleAuthenticated = false;
    /**
     * Created once when the class loads and started in onCreate; the SD card format and key wipe
     * countermeasures call it.
     */
    private static SecureStorageManager mSecureStorageManager = new SecureStorageManager();
    private static MultiUserManager mMultiUserManager;
    /**
     * Built lazily by doApplicationUninstall and reused for every later uninstall request.
     */
    private static PackageDeleteObserver mPackageDeleteObserver;
    private final String privAppDirectoryPath = "/system/priv-app/";
    /**
     * Folder and file name of the selected MDM client APK; setMdmClientName sets them, or onCreate
     * restores them from preferences, before the folder watcher starts.
     */
    private String sysAppDirectoryPath = null;
    private String apk_name = null;
    /**
     * Private preference store that keeps the MDM client selection across restarts; the editor is
     * created once in onCreate and reused by setMdmClientName.
     */
    private SharedPreferences threatPreference = null;
    private SharedPreferences.Editor threatEditor = null;
    /**
     * Preference keys; the presence of package_key is what tells onCreate that a client was chosen
     * and its watcher must be restarted.
     */
    private String path_key = "key_path_name";
    private String app_key = "key_app_name";
    private String package_key = "key_package_name";
    /**
     * Folder that receives ThreatResults.xml and threatconfig.dump; onCreate picks it from the
     * device model.
     */
    private String threatResultXmlPath = null;
    private String device = null;

    /**
     * Results log that generateThreatResultXML appends to and clearThreatLogs deletes.
     */
    File xmlResultFile = null;

    /**
     * One object per threat, filled from the JSON files at startup and replaced by the binder
     * setters; each holds an enabled flag and a list of ThreatAction entries.
     */
    private Threat mWiFiThreatObject = null;
    private Threat mMaxPasswdExpiryThreatObject = null;
    private Threat mRootThreatObject = null;
    private Threat mMDMClientRemovalThreatObject = null;
    private Threat mEASCommandThreatObject = null;
    private Threat mMDMConsoleThreatObject = null;
    /**
     * Folder holding one JSON file per threat, each named after its entry in threatArray.
     */
    String filePath = "/data/data/com.symbol.osx.threatdetectionservice/files/";

    /**
     * The six threat names; each is at once a file name under filePath and the root key of the
     * JSON inside that file.
     */
    String[] threatArray = {"MaxPasswordLimit", "MDMClientRemoval", "MDMConsoleCommand", "EasCommand", "RootedDevice",
            "WifiDisconnectTimeout"};

    private final String MAX_PASSWORD_LIMIT_THREAT = "MaxPasswordLimit";
    private final String MDM_CLIENT_REMOVAL_THREAT = "MDMClientRemoval";
    private final String MDM_CONSOLE_COMMAND_THREAT = "MDMConsoleCommand";
    private final String EAS_COMMAND_THREAT = "EasCommand";
    private final String ROOTED_DEVICE_THREAT = "RootedDevice";
    private final String WIFI_DISCONNECT_THREAT = "WifiDisconnectTimeout";

    /**
     * Action names as stored in the JSON files; parseJsonString maps them to codes 1001 to 1008 in
     * this order, and updateJsonString maps the codes back.
     */
    private final String ACTION_UNSOLICITED_NOTIFY = "Unsolicited Notify";
    private final String ACTION_FACTORY_RESET = "Data Wipe";
    private final String ACTION_SECURE_STORAGE = "Secure Storage Wipe";
    private final String ACTION_SD_WIPE = "SD Card Format";
    private final String ACTION_PASSWORD_RESET_ALL = "Reset All Users Password";
    private final String ACTION_PASSWORD_RESET_USER = "Reset User Password";
    private final String ACTION_BRICK_DEVICE = "Brick Device";
    private final String ACTION_SELECT_APP_WIPE = "Selected Application Wipe";

    /**
     * ROOT_INTENT is sent out to start root detection; the other actions are the broadcasts the
     * threat receiver listens for.
     */
    private final String ROOT_INTENT = "com.symbol.osx.rootdetection.ROOT_DETECTION_START";
    private final String INTENT_ACTION_ROOTED = "com.symbol.osx.rootdetection.ROOT_STATUS";
    private final String INTENT_ACTION_MAX_LOGIN = "com.symbol.osx.multiuser.MAX_FAILED_LOGIN_ATTEMPTS";
    private final String INTENT_ACTION_WIFI_DISCONNECT = "com.symbol.osx.wifi.WIFI_THREAT_DETECTED";
    private final String INTENT_ACTION_WIFI_CONNECTED = "com.symbol.osx.wifi.WIFI_THREAT_CLEAR";
    private final String INTENT_ACTION_GEO = "NA";
    private final String INTENT_ACTION_MDM_CONSOLE = "com.symbol.osx.mdmadmin.GOT_MDM_CONSOLE";
    private final String INTENT_ACTION_EAS_COMMAND = "com.symbol.osx.keyguard.EAS_COMMAND_INTENT";

    FileObserver mFileObserver = null;
    FileObserver mFolderObserver = null;
    FileObserver mThreatDetectionServiceObserver = null;

    BroadcastReceiver mThreatReceiver = null;

    private int WIFI_DISCONNECT_TIMEOUT = (3 * 1000);
    private final boolean DEBUG = false;
    /**
     * When true, executeCounterMeasure only logs the action type and performs nothing.
     */
    private boolean DISABLE_ACTION = false;
    /**
     * Static and volatile because the binder thread, the receiver and the timer thread all read
     * and clear it; non-null means a Wi-Fi countdown is pending.
     */
    private static volatile Timer mTimer = null;

    /**
     * Startup order matters: the result path must be set before xmlResultFile is built, the threat
     * objects must be loaded before the receiver can deliver intents, and the receiver is
     * registered before root detection is asked to start, so its status reply can already be
     * handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // findDeviceName returns "Blaze" only for that model and "Nimbus" for any other model or
        // failed lookup, which selects between the two result folders.
        if (findDeviceName().equalsIgnoreCase("Blaze")) {
            threatResultXmlPath = "/data/enterprise/mdm/";

        } else
            threatResultXmlPath = "/enterprise/device/settings/mdm/autoimport/";

        xmlResultFile = new File(threatResultXmlPath.concat("ThreatResults.xml"));
        threatPreference = getApplicationContext().getSharedPreferences("ThreatPref", Context.MODE_PRIVATE);
        threatEditor = threatPreference.edit();
        // A stored package name means a client was selected earlier, so the saved folder and APK
        // name are restored and the watcher is restarted with them.
        if (null != threatPreference && null != threatPreference.getString(package_key, null)) {

            sysAppDirectoryPath = threatPreference.getString(path_key, null);
            apk_name = threatPreference.getString(app_key, null);
            mdmSystemAppDirWatcherStart();
        }

        LoadThreatMatrixObjects();
        registerReceiver();
        mMultiUserManager = (MultiUserManager) getApplicationContext().getSystemService("multiuser");

        // Start the secure storage service
        mSecureStorageManager.startService(getApplicationContext());
        // Ask the root detection service to start
        startRootDetectionService();


        // Authentication only sets the flag; the service starts the same way whether or not it
        // succeeds.
        if (null != msthreatdetection.symbolSecurityAuthenticate()) {
            bModuleAuthenticated = true;
        }

    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which reruns
     * onCreate and reloads the threat files.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("ThreatDetectionService", "threatdetectionservice .. onStartCommand()");

        return Service.START_STICKY;

    }

    /**
     * Every client gets the same binder; permission is checked per call inside each method, not
     * here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("ThreatDetectionService", "Service Authenticated");
        return mBinder;

    }

    /**
     * Builds the six threat objects from disk: a missing file is first written with a disabled
     * default, then each file is read back and parsed into a list whose element 0 is the enable
     * flag or timeout and whose later elements are four-string action lists.
     */
    private void LoadThreatMatrixObjects() {
        mWiFiThreatObject = new Threat(106);
        mMaxPasswdExpiryThreatObject = new Threat(101);
        mRootThreatObject = new Threat(105);
        mMDMClientRemovalThreatObject = new Threat(102);
        mEASCommandThreatObject = new Threat(103);
        mMDMConsoleThreatObject = new Threat(104);


        Hashtable<String, ArrayList> actiontable;
        Hashtable<String, ArrayList> threatHashTable = new Hashtable<String, ArrayList>();


        for (int h = 0; h < threatArray.length; h++) {

            // On first run, or after a file was removed, a default is written so the read below
            // always finds a file.
            if (false == checkifFileExists(threatArray[h])) {
                //Create a Json string object and put the object in folder
                JSONObject threatObj = new JSONObject();


                try {
                    JSONObject actionObj = new JSONObject();
                    // The Wi-Fi threat stores a timeout instead of a flag, e.g.
                    // {"WifiDisconnectTimeout":{"timeout":0}}; the others store e.g.
                    // {"RootedDevice":{"enable":"false"}}.
                    if (threatArray[h].equals(WIFI_DISCONNECT_THREAT)) {
                        actionObj.put("timeout", 0);
                        threatObj.put(threatArray[h], actionObj);
                        Log.i("ThreatDetectionService", threatObj.toString());
                    } else {
                        actionObj.put("enable", "false");
                        threatObj.put(threatArray[h], actionObj);
                        Log.i("ThreatDetectionService", threatObj.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String threat_json_string = threatObj.toString();

                //Write the string to the file
                try {
                    File threatFile = new File(filePath + threatArray[h]);
                    Log.i("ThreatDetectionService", "FILE PATH : " + filePath + threatArray[h]);
                    try {
                        // Opening and closing the stream creates an empty private file before the
                        // FileWriter appends the JSON to it.
                        FileOutputStream fos = openFileOutput(threatArray[h], Context.MODE_PRIVATE);
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // Append mode is harmless here because the file was only just created empty.
                    BufferedWriter writer = new BufferedWriter(
                            new FileWriter(threatFile, true));

                    writer.write(threat_json_string, 0, threat_json_string.length());
                    writer.close();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }


            }

            //Read the json string from the file
            StringBuilder text = new StringBuilder();
            String tempJsonString;
            // Lines are joined with newlines; the JSON parser ignores that whitespace.
            File file = new File(filePath + threatArray[h]);

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }

                br.close();
            } catch (IOException e) {
                Log.e("ThreatDetectionService", "Error in reading the file from " + filePath);
                e.printStackTrace();
            }

            tempJsonString = text.toString();

            // The returned table has at most one key, the threat name, mapped to its list; a null
            // or empty result leaves the threat out of threatHashTable and at its defaults.
            actiontable = parseJsonString(tempJsonString, threatArray[h]);

            if (null != actiontable) {
                if (actiontable.size() != 0) {
                    threatHashTable.put(threatArray[h], actiontable.get(threatArray[h]));
                } else {
                    Log.i("ThreatDetectionService", "HASHTABLE SIZE = 0");
                }
            }
        }


        if (null != threatHashTable) {
            if (threatHashTable.size() != 0) {

                //fill the matrix with the contents from the threatHashTable
                //Initialising the wifi threat meta-objects
                ArrayList<ThreatAction> threatActionList = new ArrayList<ThreatAction>();
                int wifiDisconnectTimeoutInt = 0;

                //Check if wifi threat exist in hash table.
                ArrayList<String> paramsList;
                // For the Wi-Fi entry, element 0 is the timeout in milliseconds as text, e.g.
                // "300000" for five minutes.
                ArrayList actionArrayList = threatHashTable.get(WIFI_DISCONNECT_THREAT);

                if (actionArrayList != null) {
                    wifiDisconnectTimeoutInt = Integer.parseInt((String) actionArrayList.get(0));
                    // Elements from index 1 on are lists of four strings: action code, then three
                    // parameters, e.g. ["1002","","",""] for a data wipe.
                    for (int i = 1; i < actionArrayList.size(); i++) {
                        if (actionArrayList.size() > 1) {
                            paramsList = (ArrayList) actionArrayList.get(i);
                            //Check if the arrayList contains any actions
                            if ((paramsList != null) && (paramsList.size() != 0)) {
                                ThreatAction threatAction = new ThreatAction();
                                threatAction.actionType = Integer.parseInt(paramsList.get(0));
                                threatAction.paramStr1 = paramsList.get(1);
                                threatAction.paramStr2 = paramsList.get(2);
                                threatAction.paramStr3 = paramsList.get(3);
                                threatActionList.add(threatAction);
                            }
                        }
                    }
                } else {
                    Log.i("ThreatDetectionService", "WifiDisconnectTimeout actionArrayList1 == null:");
                }
                mWiFiThreatObject.actionList = threatActionList;
                mWiFiThreatObject.wifiTimeout = wifiDisconnectTimeoutInt;
                // The Wi-Fi threat has no separate flag on disk: a stored timeout of 0 loads as
                // disabled and any positive timeout as enabled.
                if (wifiDisconnectTimeoutInt > 0) {
                    mWiFiThreatObject.enabled = true;
                } else {
                    mWiFiThreatObject.enabled = false;

                }

                //Check if PASSWORD threat exist in hash table.
                threatActionList = new ArrayList<ThreatAction>();
                // The remaining five threats follow the same pattern, with element 0 parsed as
                // "true" or "false"; any other text gives false.
                boolean maxPasswordLimitEnable = false;
                actionArrayList = threatHashTable.get(MAX_PASSWORD_LIMIT_THREAT);

                if (actionArrayList != null) {
                    // Boolean.parseBoolean is case-insensitive and returns false for anything
                    // else, so a malformed flag loads as disabled rather than failing.
                    maxPasswordLimitEnable = Boolean.parseBoolean((String) actionArrayList.get(0));
                    for (int i = 1; i < actionArrayList.size(); i++) {
                        if (actionArrayList.size() > 1) {
                            paramsList = (ArrayList) actionArrayList.get(i);
                            //Check if the arrayList contains any actions
                            if ((paramsList != null) && (paramsList.size() != 0)) {
                                ThreatAction threatAction = new ThreatAction();
                                threatAction.actionType = Integer.parseInt(paramsList.get(0));
                                threatAction.paramStr1 = paramsList.get(1);
                                threatAction.paramStr2 = paramsList.get(2);
                                threatAction.paramStr3 = paramsList.get(3);
                                threatActionList.add(threatAction);
                            }
                        }
                    }
                }
                mMaxPasswdExpiryThreatObject.enabled = maxPasswordLimitEnable;
                mMaxPasswdExpiryThreatObject.actionList = threatActionList;

                //Check if ROOTDETECTION threat exist in hash table.
                threatActionList = new ArrayList<ThreatAction>();
                boolean rootedDeviceEnable = false;
                actionArrayList = threatHashTable.get(ROOTED_DEVICE_THREAT);

                if (actionArrayList != null) {
                    rootedDeviceEnable = Boolean.parseBoolean((String) actionArrayList.get(0));
                    for (int i = 1; i < actionArrayList.size(); i++) {
                        if (actionArrayList.size() > 1) {
                            paramsList = (ArrayList) actionArrayList.get(i);
                            //Check if the arrayList contains any actions
                            if ((paramsList != null) && (paramsList.size() != 0)) {
                                ThreatAction threatAction = new ThreatAction();
                                threatAction.actionType = Integer.parseInt(paramsList.get(0));
                                threatAction.paramStr1 = paramsList.get(1);
                                threatAction.paramStr2 = paramsList.get(2);
                                threatAction.paramStr3 = paramsList.get(3);
                                threatActionList.add(threatAction);
                            }
                        }
                    }
                }
                mRootThreatObject.enabled = rootedDeviceEnable;
                mRootThreatObject.actionList = threatActionList;


                //Check if MDMCLIENTREMOVAL threat exist in hash table.
                threatActionList = new ArrayList<ThreatAction>();
                boolean mdmClientRemovalEnable = false;
                actionArrayList = threatHashTable.get(MDM_CLIENT_REMOVAL_THREAT);

                if (actionArrayList != null) {
                    mdmClientRemovalEnable = Boolean.parseBoolean((String) actionArrayList.get(0));
                    for (int i = 1; i < actionArrayList.size(); i++) {
                        if (actionArrayList.size() > 1) {
                            paramsList = (ArrayList) actionArrayList.get(i);
                            //Check if the arrayList contains any actions
                            if ((paramsList != null) && (paramsList.size() != 0)) {
                                ThreatAction threatAction = new ThreatAction();
                                threatAction.actionType = Integer.parseInt(paramsList.get(0));
                                threatAction.paramStr1 = paramsList.get(1);
                                threatAction.paramStr2 = paramsList.get(2);
                                threatAction.paramStr3 = paramsList.get(3);
                                threatActionList.add(threatAction);
                            }
                        }
                    }
                }
                mMDMClientRemovalThreatObject.enabled = mdmClientRemovalEnable;
                mMDMClientRemovalThreatObject.actionList = threatActionList;

                //Check if EASCOMMAND threat exist in hash table.
                threatActionList = new ArrayList<ThreatAction>();
                boolean easCommandEnable = false;
                actionArrayList = threatHashTable.get(EAS_COMMAND_THREAT);

                if (actionArrayList != null) {

                    // Same decoding as the other threats, with extra logging of the list sizes.
                    Log.i("ThreatDetectionService", "EasCommand.actionArrayList.size(): " + actionArrayList.size());
                    easCommandEnable = Boolean.parseBoolean((String) actionArrayList.get(0));
                    for (int i = 1; i < actionArrayList.size(); i++) {
                        if (actionArrayList.size() > 1) {
                            paramsList = (ArrayList) actionArrayList.get(i);
                            //Check if the arrayList contains any actions
                            if ((paramsList != null) && (paramsList.size() != 0)) {
                                Log.i("ThreatDetectionService", "EasCommand.paramsList.size(): " + paramsList.size());
                                ThreatAction threatAction = new ThreatAction();
                                threatAction.actionType = Integer.parseInt(paramsList.get(0));
                                threatAction.paramStr1 = paramsList.get(1);
                                threatAction.paramStr2 = paramsList.get(2);
                                threatAction.paramStr3 = paramsList.get(3);
                                threatActionList.add(threatAction);
                            }
                        }
                    }
                }
                mEASCommandThreatObject.enabled = easCommandEnable;
                mEASCommandThreatObject.actionList = threatActionList;

                //Check if MDMCONSOLECOMMAND threat exist in hash table.
                threatActionList = new ArrayList<ThreatAction>();
                boolean mdmConsoleCommand = false;
                actionArrayList = threatHashTable.get(MDM_CONSOLE_COMMAND_THREAT);

                if (actionArrayList != null) {

                    mdmConsoleCommand = Boolean.parseBoolean((String) actionArrayList.get(0));
                    for (int i = 1; i < actionArrayList.size(); i++) {
                        if (actionArrayList.size() > 1) {
                            paramsList = (ArrayList) actionArrayList.get(i);
                            //Check if the arrayList contains any actions
                            if ((paramsList != null) && (paramsList.size() != 0)) {
                                ThreatAction threatAction = new ThreatAction();
                                threatAction.actionType = Integer.parseInt(paramsList.get(0));
                                threatAction.paramStr1 = paramsList.get(1);
                                threatAction.paramStr2 = paramsList.get(2);
                                threatAction.paramStr3 = paramsList.get(3);
                                threatActionList.add(threatAction);
                            }
                        }
                    }
                }
                mMDMConsoleThreatObject.enabled = mdmConsoleCommand;
                mMDMConsoleThreatObject.actionList = threatActionList;

            }
        } else {
            Log.i("ThreatDetectionService", "THREAT HASH TABLE IS NULL");
        }
    }

    //Parses each of the jsonString and creates ArrayList of ArrayList and puts it inside ACTIONTABLE
    private Hashtable<String, ArrayList> parseJsonString(String parseJsonString, String threatString) {
        // Reads the file's JSON, whose root key must equal threatString, and returns a table
        // mapping that name to a list built as element 0 = flag or timeout string, then one
        // four-string list per "KEY_n" array; a null input returns null and a JSON error returns
        // the table as filled so far.
        Hashtable<String, ArrayList> actiontable;
        ArrayList actionList;

        actiontable = new Hashtable<String, ArrayList>();
        if (null != parseJsonString) {
            try {
                JSONObject threatsObject = new JSONObject(parseJsonString);
                if (null != threatsObject) {

                    // The object has a single root key, so this body runs once per file.
                    for (int i = 0; i < threatsObject.length(); i++) { //This loop will run only once!
                        JSONObject actionParams = threatsObject.getJSONObject(threatString);    //IN this case threatString is same as threatsObject root name
                        actionList = new ArrayList();
                        // Older Wi-Fi files may hold "enable" instead of "timeout"; whichever is
                        // present becomes element 0.
                        if (threatString.equals(WIFI_DISCONNECT_THREAT)) {

                            if (actionParams.has("timeout")) {
                                String tempTimeout = actionParams.getString("timeout");
                                Log.i("ThreatDetectionService", "timeout : " + tempTimeout);
                                actionList.add(tempTimeout);
                            } else {
                                String tempEnable = actionParams.getString("enable");
                                Log.i("ThreatDetectionService", "tempEnable : " + tempEnable);
                                actionList.add(tempEnable);
                            }
                        } else {

                            String enable = actionParams.getString("enable");
                            Log.i("ThreatDetectionService", "ENABLE : " + enable);
                            actionList.add(enable);
                        }

                        // Every member except the flag or timeout is an action array named KEY_0,
                        // KEY_1 and so on; e.g. {"enable":true,"KEY_0":[...],"KEY_1":[...]} has
                        // length 3, so j runs 0 and 1.
                        for (int j = 0; j < actionParams.length() - 1; j++) {
                            JSONArray jsonArray = actionParams.getJSONArray("KEY_" + j);
                            ArrayList<String> paramsList = new ArrayList<String>();
                            String actionString = (String) jsonArray.get(0);
                            // Maps the stored action name to its numeric code; an unmatched name
                            // adds no code, so the list then starts with the first parameter.
                            if (actionString.equals(ACTION_UNSOLICITED_NOTIFY)) {
                                paramsList.add(Integer.toString(1001));
                            } else if (actionString.equals(ACTION_FACTORY_RESET)) {
                                paramsList.add(Integer.toString(1002));
                            } else if (actionString.equals(ACTION_SECURE_STORAGE)) {
                                paramsList.add(Integer.toString(1003));
                            } else if (actionString.equals(ACTION_SD_WIPE)) {
                                paramsList.add(Integer.toString(1004));
                            } else if (actionString.equals(ACTION_PASSWORD_RESET_ALL)) {
                                paramsList.add(Integer.toString(1005));
                            } else if (actionString.equals(ACTION_PASSWORD_RESET_USER)) {
                                paramsList.add(Integer.toString(1006));
                            } else if (actionString.equals(ACTION_BRICK_DEVICE)) {
                                paramsList.add(Integer.toString(1007));
                            } else if (actionString.equals(ACTION_SELECT_APP_WIPE)) {
                                paramsList.add(Integer.toString(1008));
                            }
                            // The three parameter slots are copied as they are; actions without
                            // parameters hold empty strings there.
                            paramsList.add((String) jsonArray.get(1));
                            paramsList.add((String) jsonArray.get(2));
                            paramsList.add((String) jsonArray.get(3));
                            actionList.add(paramsList);

                        }
                        //Put this actionList inside the Hashtable
                        actiontable.put(threatString, actionList);
                    }
                } else {
                    Log.i("ThreatDetectionService", "threatsObject == null");
                    actiontable = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A null input gives a null table, which the caller treats as no configuration for
            // this threat.
            actiontable = null;
        }

        return actiontable;
    }

    /**
     * Replaces one threat file with JSON built only from the arguments: the root key is the threat
     * name, the Wi-Fi threat gets "timeout" in milliseconds and the others an "enable" boolean,
     * and each numeric bundle entry becomes a four-element array under "KEY_" plus its zero-based
     * index. Synchronized so two binder calls cannot write the same file at once.
     */
    private synchronized void updateJsonString(String threatString, boolean enable, Bundle actionBundle, int timeout) {

        StringBuilder text = new StringBuilder();
        File file = new File(filePath + threatString);

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            br.close();
        } catch (IOException e) {
            Log.e("ThreatDetectionService", "Error in reading the file from " + filePath + threatString);
            e.printStackTrace();
        }

        String tempJsonString = text.toString();

        try {
            // The new object is built from scratch, so any action not present in the bundle is
            // dropped from the file.
            JSONObject threatObject = new JSONObject();

            for (int i = 0; i < 1; i++) {
                JSONObject actionObject = new JSONObject();
                // The Wi-Fi file keeps only "timeout"; a timeout of 0 is what reloads as disabled.
                if (threatString.equals(WIFI_DISCONNECT_THREAT)) {
                    if (actionObject.has("enable")) {
                        actionObject.remove("enable");
                    }
                    actionObject.put("timeout", timeout);
                } else {
                    actionObject.put("enable", enable);
                }


                if (null != actionBundle) {
                    Log.i("ThreatDetectionService", "actionBundle.size() : " + actionBundle.size());
                    // Bundle keys are "1", "2" and so on up to the bundle size; entry "1" is
                    // written as KEY_0, entry "2" as KEY_1.
                    for (int j = 0; j < actionBundle.size(); j++) {
                        ArrayList<String> bundleList = (ArrayList<String>) actionBundle.get(Integer.toString(j + 1));

                        if (null != bundleList) {
                            //Operate only on action numbers.
                            if (isNumeric(bundleList.get(0))) {
                                // Each array is [action name, p1, p2, p3], the same shape
                                // parseJsonString reads back.
                                JSONArray objectArray = new JSONArray();
                                //Get the action and fill it in Jsonobject accordingly and attach the object to 1st index of
                                //threat object
                                switch (Integer.parseInt(bundleList.get(0))) {
                                    // Unsolicited notify keeps all three parameters: package,
                                    // class and message.
                                    case 1001:
                                        objectArray.put(ACTION_UNSOLICITED_NOTIFY);
                                        objectArray.put(bundleList.get(1));
                                        objectArray.put(bundleList.get(2));
                                        objectArray.put(bundleList.get(3));
                                        break;
                                    // Data wipe, key wipe, SD format and brick take no parameters,
                                    // so empty strings fill the slots.
                                    case 1002:
                                        objectArray.put(ACTION_FACTORY_RESET);
                                        objectArray.put("");
                                        objectArray.put("");
                                        objectArray.put("");
                                        break;
                                    case 1003:
                                        objectArray.put(ACTION_SECURE_STORAGE);
                                        objectArray.put("");
                                        objectArray.put("");
                                        objectArray.put("");
                                        break;
                                    case 1004:
                                        objectArray.put(ACTION_SD_WIPE);
                                        objectArray.put("");
                                        objectArray.put("");
                                        objectArray.put("");
                                        break;
                                    // Reset-all keeps only the new password; reset-user keeps user
                                    // name and password.
                                    case 1005:
                                        objectArray.put(ACTION_PASSWORD_RESET_ALL);
                                        objectArray.put(bundleList.get(1));
                                        objectArray.put("");
                                        objectArray.put("");
                                        break;
                                    case 1006:
                                        objectArray.put(ACTION_PASSWORD_RESET_USER);
                                        objectArray.put(bundleList.get(1));
                                        objectArray.put(bundleList.get(2));
                                        objectArray.put("");
                                        break;
                                    case 1007:
                                        objectArray.put(ACTION_BRICK_DEVICE);
                                        objectArray.put("");
                                        objectArray.put("");
                                        objectArray.put("");
                                        break;
                                    case 1008:
                                        objectArray.put(ACTION_SELECT_APP_WIPE);
                                        objectArray.put(bundleList.get(1));
                                        objectArray.put(bundleList.get(2));
                                        objectArray.put(bundleList.get(3));
                                        break;
                                    // An unknown code still reaches the put below, storing an
                                    // empty array under its key.
                                    default:
                                        Log.e("ThreatDetectionService", "Unknown Action Type");

                                }
                                // The key index comes from the bundle position, matching the KEY_n
                                // names parseJsonString looks up.
                                actionObject.put("KEY_" + j, objectArray);
                            }
                        }
                    }   //For loop checking actionBundle.size()
                }
                threatObject.put(threatString, actionObject);
            }
            String final_jsonString = threatObject.toString();
            //Write the actionPack String to the jsonFile
            File threatFile = new File(filePath + threatString);
            // Append is false, so the file holds exactly the new JSON.
            BufferedWriter writer = new BufferedWriter(new FileWriter(threatFile, false));
            writer.write(final_jsonString, 0, final_jsonString.length());
            writer.close();
        } catch (JSONException e) {
            Log.i("ThreatDetectionService", "JSONException in updateThreatObjects : " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("ThreatDetectionService", "EXCEPTION in updateThreatObjects : " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Checks the threat's JSON file under filePath.
     */
    private boolean checkifFileExists(String threatFile) {
        File threat_file = new File(filePath + threatFile);
        return threat_file.exists();
    }

    /**
     * Replaces the threat's in-memory action list with the bundle's actions so they take effect
     * without a restart; the caller sets the enabled flag separately.
     */
    private void fillThreatObject(Threat threatObj, boolean enable, Bundle bundle) {
        ThreatAction threatAction;
        ArrayList<String> bundleActionList;
        List<ThreatAction> threatActionList;

        threatActionList = new ArrayList<ThreatAction>();
        // Same key scheme as updateJsonString: entries "1" up to the bundle size, each a list of
        // strings starting with the action code.
        for (int i = 0; i < bundle.size(); i++) {
            bundleActionList = (ArrayList<String>) bundle.get(Integer.toString(i + 1));

            if (null != bundleActionList) {
                //Operate only on action numbers.
                if (isNumeric(bundleActionList.get(0))) {
                    // Only the parameters each action uses are copied; e.g. a 1006 entry
                    // ["1006","user","pw",""] sets paramStr1 to "user" and paramStr2 to "pw".
                    threatAction = new ThreatAction();
                    threatAction.actionType = Integer.parseInt(bundleActionList.get(0));
                    //Fill the params according to the action numbers.
                    switch (threatAction.actionType) {
                        case 1001:
                            threatAction.paramStr1 = bundleActionList.get(1);    //Package name
                            threatAction.paramStr2 = bundleActionList.get(2);    //Class name
                            threatAction.paramStr3 = bundleActionList.get(3);    //Message to be broadcasted
                            Log.i("ThreatDetectionService", "fillThreatObject_ACTION_UNSOLICITED_NOTIFY");
                            break;
                        case 1002:
                            Log.i("ThreatDetectionService", "fillThreatObject_ACTION_FACTORY_RESET");
                            break;
                        case 1003:
                            Log.i("ThreatDetectionService", "fillThreatObject_ACTION_SECURE_STORAGE");
                            break;
                        case 1004:
                            Log.i("ThreatDetectionService", "fillThreatObject_ACTION_SD_WIPE");
                            break;
                        case 1005:
                            threatAction.paramStr1 = bundleActionList.get(1);    //New password
                            Log.i("ThreatDetectionService", "fillThreatObject_ACTION_PASSWORD_RESET_ALL");
                            break;
                        case 1006:
                            threatAction.paramStr1 = bundleActionList.get(1);    //Username
                            threatAction.paramStr2 = bundleActionList.get(2);    //New password
                            Log.i("ThreatDetectionService", "fillThreatObject_ACTION_PASSWORD_RESET_USER");
                            break;
                        case 1007:
                            Log.i("ThreatDetectionService", "fillThreatObject_ACTION_BRICK_DEVICE");
                            break;
                        case 1008:
                            threatAction.paramStr1 = bundleActionList.get(1);
                            threatAction.paramStr2 = bundleActionList.get(2);
                            threatAction.paramStr3 = bundleActionList.get(3);    //Package to uninstall
                            Log.i("ThreatDetectionService", "fillThreatObject_ACTION_SELECT_APP_WIPE");
                            break;
                        default:
                            Log.e("ThreatDetectionService", "Unknown Action Type");

                    }

                    // An entry with an unknown code is still added; executeCounterMeasure later
                    // logs it as not available.
                    threatActionList.add(threatAction);
                }
            }
        }

        //fill threat info
        threatObj.actionList = threatActionList;
    }

    /**
     * True when the text parses as a decimal number; callers then parse it with Integer.parseInt.
     */
    private boolean isNumeric(String str) {
        boolean isNumeric = true;

        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            Log.i("ThreatDetectionService", "" + nfe.getMessage());
            isNumeric = false;

        }

        return isNumeric;
    }

    /**
     * Registers one receiver for all threat broadcasts and routes each to processThreatIntent.
     */
    private void registerReceiver() {

        Log.e("ThreatDetectionService", "registerReceiver.");

        mThreatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                processThreatIntent(intent);
            }
        };
        IntentFilter threatFilter = new IntentFilter();
        threatFilter.addAction(INTENT_ACTION_MAX_LOGIN);
        threatFilter.addAction(INTENT_ACTION_WIFI_DISCONNECT);
        threatFilter.addAction(INTENT_ACTION_ROOTED);
        threatFilter.addAction(INTENT_ACTION_GEO);
        threatFilter.addAction(INTENT_ACTION_MDM_CONSOLE);
        threatFilter.addAction(INTENT_ACTION_EAS_COMMAND);
        threatFilter.addAction(INTENT_ACTION_WIFI_CONNECTED);

        // Only senders holding this permission can deliver threat intents, the same permission the
        // binder calls enforce.
        registerReceiver(mThreatReceiver, threatFilter,
                "com.symbol.osx.threatdetectionservice.permission.BIND_THREAT_DETECTION_SERVICE_CONTROL", null);
    }


    /**
     * Broadcasts the start request; the detector is expected to answer with INTENT_ACTION_ROOTED,
     * handled in processThreatIntent.
     */
    private void startRootDetectionService() {
        Intent startRootDetectionServiceIntent = new Intent();
        startRootDetectionServiceIntent.setAction(ROOT_INTENT);
        this.sendBroadcast(startRootDetectionServiceIntent);
    }

    /**
     * Schedules a single check after mWiFiThreatObject.wifiTimeout milliseconds; if Wi-Fi is still
     * down and the threat still enabled, the threat is reported and its countermeasures run.
     */
    private void startTimer() {
        Log.e("ThreatDetectionService", " Wifi Timer started");
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                Log.e("ThreatDetectionService", "Wifi Timer running");
                // A local copy guards against another thread clearing mTimer between the null
                // check and the cancel.
                Timer timer = mTimer; // mTimer may be set to null by the receiver
                if (timer != null) {

                    // Cancelling from inside the task ends the timer's thread, since this task was
                    // its only job.
                    timer.cancel();

                }

                // mTimer is cleared when a "Wi-Fi connected" intent arrives or the threat is
                // disabled; if either happened before this run, nothing is done.
                if ((mWiFiThreatObject.enabled) && (mTimer != null)) {
                    mTimer = null;

                    Log.e("ThreatDetectionService", "Wifi Threat is enabled");
                    //check the connectivity of wifi
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Wi-Fi state is checked again at expiry, so a reconnect that did not send the
                    // clear intent still prevents the threat.
                    NetworkInfo.State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                    if (wifi != NetworkInfo.State.CONNECTED) { //wifi disconnected
                        Log.e("ThreatDetectionService", "Wifi is disconnected");

                        // Construct and send broadcast for threat detected
                        Intent threatDetectedIntent = new Intent();
                        threatDetectedIntent.setAction("com.symbol.osx.threatdetectionservice.THREAT_MAX_WIFI_DISCONNECT");
                        sendBroadcast(threatDetectedIntent);

                        Log.e("ThreatDetectionService", "Wifi is disconnected");
                        // wifiTimeout is in milliseconds, so 300000 / 60000 reports "5 minutes".
                        generateThreatResultXML("WifiDisconnect", "Maximum period with no Wifi server connect (" + (mWiFiThreatObject.wifiTimeout / 60000) + " minutes)");

                        Log.e("ThreatDetectionService", "Wifi Threat Take countermeasures.......");
                        prepareCounterMeasures(mWiFiThreatObject);
                        Log.e("ThreatDetectionService", "Wifi Threat Take countermeasures.......DONE");
                    } else {
                        Log.e("ThreatDetectionService", "Wifi is connected");

                    }

                } else {
                    Log.e("ThreatDetectionService", "Wifi Threat is disabled");
                }
            }
        }, mWiFiThreatObject.wifiTimeout);
    }

    /**
     * Dispatches one threat broadcast: for an enabled threat it broadcasts the matching THREAT_*
     * action, writes a result entry and runs its countermeasures; disabled threats are only
     * logged, and Wi-Fi disconnects start a timer instead of acting at once.
     */
    private void processThreatIntent(Intent intent) {
        //check for threat type
        String intentAction;
        Log.i("ThreatDetectionService", "processThreatIntent");

        Intent threatDetectedIntent = new Intent();
        intentAction = intent.getAction();
        if (intentAction == null) {
            Log.i("ThreatDetectionService", "received intent has no action attatched.. ignoring..");
        } else if (intentAction.equals(INTENT_ACTION_WIFI_DISCONNECT)) {
            Log.i("ThreatDetectionService", "received intent " + intentAction);

            // A second disconnect while a countdown is pending is only recorded, so the timeout
            // counts from the first disconnect.
            if (true == mWiFiThreatObject.enabled) {
                Log.e("ThreatDetectionService", intentAction + ":Threat ENABLED");
                //start timer only if timer not started earlier and not running now
                if (mTimer == null) {
                    startTimer();

                } else {
                    Log.e("ThreatDetectionService", intentAction + ":Threat ENABLED, Ignore this time as timer is already running");
                    generateThreatResultXML("WifiDisconnect", "Disconnected Threat is already active, ignore duplicate threat");
                }

            } else {
                Log.e("ThreatDetectionService", intentAction + ":Threat DISABLED");

            }

        } else if (intentAction.equals(INTENT_ACTION_WIFI_CONNECTED)) {
            Log.i("ThreatDetectionService", "received intent" + intentAction);

            // A reconnect cancels any pending countdown, so a disconnect shorter than the timeout
            // triggers nothing.
            Timer timer = mTimer; // mTimer may be set to null by the timer task
            if (timer != null) {
                timer.cancel();
                mTimer = null;
            }
        } else if (intentAction.equals(INTENT_ACTION_GEO)) {
            // Geo threat is not handled
        } else if (intentAction.equals(INTENT_ACTION_MAX_LOGIN)) {
            Log.i("ThreatDetectionService", "received intent " + intentAction);
            if (true == mMaxPasswdExpiryThreatObject.enabled) {
                Log.e("ThreatDetectionService", intentAction + ":Threat ENABLED");

                threatDetectedIntent.setAction("com.symbol.osx.threatdetectionservice.THREAT_MAX_PASSWORD_RETRY");
                sendBroadcast(threatDetectedIntent);
                generateThreatResultXML("MaxPasswordRetry", "Maximum password entry");
                prepareCounterMeasures(mMaxPasswdExpiryThreatObject);
            } else {
                Log.e("ThreatDetectionService", intentAction + ":Threat DISABLED");

            }

        } else if (intentAction.equals(INTENT_ACTION_ROOTED)) {
            Log.e("ThreatDetectionService", "received intent " + intentAction);
            Bundle result = intent.getExtras();
            if (true == mRootThreatObject.enabled) {
                // The root threat acts only when the extras report RootStatus as true.
                if (result.getBoolean("RootStatus")) {
                    Log.e("ThreatDetectionService", intentAction + ":Threat ENABLED");

                    threatDetectedIntent.setAction("com.symbol.osx.threatdetectionservice.THREAT_ROOTED_DEVICE");
                    sendBroadcast(threatDetectedIntent);
                    generateThreatResultXML("DeviceRooted", "Device is Rooted");
                    prepareCounterMeasures(mRootThreatObject);
                }

            } else {
                Log.e("ThreatDetectionService", intentAction + ":Threat DISABLED");

            }
        } else if (intentAction.equals(INTENT_ACTION_MDM_CONSOLE)) {
            Log.e("ThreatDetectionService", "received intent " + intentAction);
            if (true == mMDMConsoleThreatObject.enabled) {
                Log.e("ThreatDetectionService", intentAction + ":Threat ENABLED");

                threatDetectedIntent.setAction("com.symbol.osx.threatdetectionservice.THREAT_MDM_CONSOLE");
                sendBroadcast(threatDetectedIntent);
                // The result entry carries the sender's "msg" extra as its text.
                generateThreatResultXML("MdmConsoleCommand", intent.getStringExtra("msg"));
                prepareCounterMeasures(mMDMConsoleThreatObject);
            } else {
                Log.e("ThreatDetectionService", intentAction + ":Threat DISABLED");

            }
        } else if (intentAction.equals(INTENT_ACTION_EAS_COMMAND)) {
            Log.e("ThreatDetectionService", "received intent " + intentAction);
            if (true == mEASCommandThreatObject.enabled) {
                Log.e("ThreatDetectionService", intentAction + ":Threat ENABLED");

                threatDetectedIntent.setAction("com.symbol.osx.threatdetectionservice.THREAT_EAS_COMMAND");
                sendBroadcast(threatDetectedIntent);
                generateThreatResultXML("EasCommand", intent.getStringExtra("msg"));
                prepareCounterMeasures(mEASCommandThreatObject);
            } else {
                Log.e("ThreatDetectionService", intentAction + ":Threat DISABLED");

            }
        }
    }

    /**
     * Runs the threat's actions in three passes: SD format (1004) first, then data wipe (1002),
     * then all others in list order; e.g. a list of 1001, 1002, 1004 runs 1004, 1002, then 1001.
     * An empty or null list does nothing.
     */
    private void prepareCounterMeasures(Threat obj) {
        if (null != obj.actionList) {
            if (obj.actionList.size() > 0) {
                //For priority consider SDwipe first, then factorywipe then rest of the counter actions
                Iterator<ThreatAction> iterator = obj.actionList.iterator();
                while (iterator.hasNext()) {
                    ThreatAction threatAction = iterator.next();
                    if (threatAction.actionType == 1004) {
                        executeCounterMeasure(threatAction);
                    }
                }

                iterator = obj.actionList.iterator();
                while (iterator.hasNext()) {
                    ThreatAction threatAction = iterator.next();
                    if (threatAction.actionType == 1002) {
                        executeCounterMeasure(threatAction);
                    }
                }

                iterator = obj.actionList.iterator();
                while (iterator.hasNext()) {
                    ThreatAction threatAction = iterator.next();
                    if (threatAction.actionType != 1004 && threatAction.actionType != 1002) {
                        executeCounterMeasure(threatAction);
                    }
                }
            }
        }
    }

    /**
     * Maps an action code to its countermeasure; each one writes its own result entry.
     */
    private void executeCounterMeasure(ThreatAction action) {
        if (DISABLE_ACTION) Log.e("ThreatDetectionService", "executeCounterMeasure: Simulate ONLY for type: " + action.actionType);

        switch (action.actionType) {
            case 1001: {
                if (DISABLE_ACTION == false) sendUnsolicitedAlert(action.paramStr1, action.paramStr2, action.paramStr3);
                Log.i("ThreatDetectionService", "This counter measure ACTION_UNSOLICITED_NOTIFY......");
            }
            break;

            case 1002:
                if (DISABLE_ACTION == false) doFactoryReset();
                Log.i("ThreatDetectionService", "This counter measure ACTION_FACTORY_RESET......");
                break;

            case 1003: {
                if (DISABLE_ACTION == false) dokeyWipeAll();
                Log.i("ThreatDetectionService", "This counter measure ACTION_SECURE_STORAGE......");
            }
            break;

            case 1004:
                if (DISABLE_ACTION == false) sdcardWipe();
                Log.i("ThreatDetectionService", "This counter measure ACTION_SD_WIPE......");
                break;

            case 1005: {
                if (DISABLE_ACTION == false) doPasswordResetForAllUsers(action.paramStr1);
                Log.i("ThreatDetectionService", "This counter measure ACTION_PASSWORD_RESET_ALL......");
            }
            break;

            case 1006:
                if (DISABLE_ACTION == false) doPasswordResetforUser(action.paramStr1, action.paramStr2);
                Log.i("ThreatDetectionService", "This counter measure ACTION_PASSWORD_RESET_USER......");
                break;

            case 1007: {
                if (DISABLE_ACTION == false) doBrickDevice();
                Log.i("ThreatDetectionService", "This counter measure ACTION_BRICK_DEVICE......");
            }
            break;

            case 1008:
                // The package to remove is read from the third parameter slot.
                if (DISABLE_ACTION == false) doApplicationUninstall(action.paramStr3);
                Log.i("ThreatDetectionService", "This counter measure ACTION_SELECT_APP_WIPE......");
                break;

            default:
                Log.e("ThreatDetectionService", "This counter measure is not yet available");
        }
    }


    /**
     * Starts the named activity for the current user with the message in the "AlertMessage" extra,
     * then records success or the failure reason.
     */
    private void sendUnsolicitedAlert(String packageName, String className, String alertMessage) {
        try {
            Intent intent = new Intent();
            // The class is joined to the package, so package "com.example.app" and class "Alert"
            // target "com.example.app.Alert".
            intent.setComponent(new ComponentName(packageName, packageName + "." + className));
            intent.putExtra("AlertMessage", alertMessage);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start
            // an activity in.
            this.startActivityAsUser(intent, new UserHandle(UserHandle.USER_CURRENT));

            generateThreatResultXML("sendUnsolicitedAlert", "Unsolicited Alert has been dispatched for package:" + packageName + "." + className);
        } catch (ActivityNotFoundException e) {
            Log.e("ThreatDetectionService", "Error: Unsolicited Alert, recepient activity not found:" + packageName + "." + className);
            generateThreatResultXML("sendUnsolicitedAlert", "Error: Unsolicited Alert recepient activity not found:" + packageName + "." + className);
        } catch (Exception e) {
            Log.e("ThreatDetectionService", "Error: Unsolicited Alert, exception handled for :" + packageName + "." + className);
            e.printStackTrace();
            generateThreatResultXML("sendUnsolicitedAlert", "Error: Not able to start Unsolicited Alert recepient activity:" + packageName + "." + className);
        }
    }

    /**
     * Formats the SD card only when it is mounted, and records whether formatting succeeded,
     * failed, or could not start.
     */
    private void sdcardWipe() {

        Log.i("ThreatDetectionService", "Wiping the sdcard : ");
        if (null != mSecureStorageManager) {
            if (true == mSecureStorageManager.isSdcardMounted()) {
                Log.e("ThreatDetectionService", "SDCARD is mounted !!!!!");
                if (true == mSecureStorageManager.formatSdcard()) {
                    generateThreatResultXML("sdcardWipe", "Successfully Formatted SD card ");
                } else {
                    generateThreatResultXML("sdcardWipe", "Error while Formatting SD card");
                }
            } else {
                Log.e("ThreatDetectionService", "SDCARD is not mounted !!!!!");
                generateThreatResultXML("sdcardWipe", "Error SD card is not mounted");
            }
        } else {
            generateThreatResultXML("sdcardWipe", "Not able to format SD card as SecureStoreManager is not initialized ");
        }
    }

    /**
     * Wipes every key in secure storage and records the outcome.
     */
    private void dokeyWipeAll() {

        Log.i("ThreatDetectionService", "Wiping the secure storage keys : ");
        if (null != mSecureStorageManager) {
            if (mSecureStorageManager.wipeAllKeys()) {
                generateThreatResultXML("keyWipeAll", " Successfully Wiped all Secure Store keys");
            } else
                generateThreatResultXML("keyWipeAll", " Error Wiping Secure Store keys");
        } else {
            generateThreatResultXML("keyWipeAll", "Not able to wipe the keys as SecureStoreManager is not initialized ");
        }
    }

    /**
     * Broadcasts the master-clear action; the entry is written right after sending, since the
     * broadcast gives no result back.
     */
    private void doFactoryReset() {
        Log.i("ThreatDetectionService", "Doing Factory reset : ");
        final String DATA_WIPE_INTENT = "android.intent.action.MASTER_CLEAR";
        Intent wipeIntent = new Intent(DATA_WIPE_INTENT);
        sendBroadcast(wipeIntent);
        generateThreatResultXML("DataWipe", "Performed Data wipe (Factory Reset) of the device");
    }

    /**
     * Receives the asynchronous uninstall result and records success or failure.
     */
    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            if (returnCode == PackageManager.DELETE_SUCCEEDED) {
                generateThreatResultXML("ApplicationUninstall", "Successfully uninstalled the package");
            } else {
                generateThreatResultXML("ApplicationUninstall", "Error uninstalling the package:" + packageName);
            }
        }
    }

    /**
     * Refuses packages that are not installed or that are system or updated-system apps; otherwise
     * asks for removal for all users, and the result arrives later in PackageDeleteObserver.
     */
    private void doApplicationUninstall(String packageName) {

        Log.i("ThreatDetectionService", "Clearing user data for package : " + packageName);
        if (mPackageDeleteObserver == null) {
            mPackageDeleteObserver = new PackageDeleteObserver();
        }

        PackageInfo pi = null;
        boolean isSystemApp = false;
        try {
            pi = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ThreatDetectionService", "Exception" + e);
        }
        if (pi == null) {
            generateThreatResultXML("ApplicationUninstall", "Error: Package not found:" + packageName);
            return;
        }

        // Either flag marks a system app, so an update of a built-in app is refused as well.
        isSystemApp = (pi.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;

        if (isSystemApp) {
            generateThreatResultXML("ApplicationUninstall", "This is a system package and hence cannot be uninstalled");
            return;
        }

        getPackageManager().deletePackage(packageName, mPackageDeleteObserver, PackageManager.DELETE_ALL_USERS);
    }

    /**
     * Sets a new password for one user through MultiUserManager and records the outcome.
     */
    private void doPasswordResetforUser(String username, String password) {
        if (null != mMultiUserManager) {
            if (true == mMultiUserManager.setEncryptedPassword(username, password)) {
                generateThreatResultXML("PasswordReset", "Password has been reset for user: " + username);
            } else {
                generateThreatResultXML("PasswordReset", "Not able to reset the Password for user: " + username);
            }
        } else {
            Log.e("ThreatDetectionService", "Not able to password reset as MultiUserManager is not initializied");
            generateThreatResultXML("PasswordReset", "Not able to reset the Password for user: " + username);
        }
    }

    /**
     * Applies one new password to every user listed by MultiUserManager.
     */
    private void doPasswordResetForAllUsers(String password) {
        if (null != mMultiUserManager) {
            List<String> users = mMultiUserManager.getUsers();
            // With no users, nothing is changed and no result entry is written.
            if (!users.isEmpty()) {
                for (int i = 0; i < users.size(); i++) {
                    String username = users.get(i);
                    mMultiUserManager.setEncryptedPassword(username, password);
                }
                generateThreatResultXML("PasswordReset", "Reset the Password for all users");
            }
        } else {
            Log.e("ThreatDetectionService", "Not able to password reset as MultiUserManager is not initialized");
            generateThreatResultXML("PasswordReset", "Not able to reset the Password for all users");
        }
    }

    /**
     * Locks the device: in multi-user mode by logging out the active user, otherwise by locking
     * the keyguard, which only works when a secure keyguard such as a PIN is set.
     */
    private void doBrickDevice() {
        Log.e("ThreatDetectionService", "doBrickDevice ");
        if (null != mMultiUserManager) {
            if (mMultiUserManager.isMultiUserEnabled()) {
                // An empty active user name means nobody is logged in, so the device counts as
                // already locked.
                if (true == mMultiUserManager.getActiveUser().isEmpty()) {
                    Log.i("ThreatDetectionService", "Device is already Locked: Multiuser is enabled, No user is logged in");
                } else {
                    if (mMultiUserManager.logout()) {
                        Log.i("ThreatDetectionService", "Device is Locked successfully: Multiuser is enabled, No user is logged in");
                    } else {
                        Log.e("ThreatDetectionService", "Could not Lock Device: Error logging out user");
                    }
                }
                generateThreatResultXML("BrickDevice", "Device is locked successfully");
            } else {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                boolean isSecureKeyguardOn = keyguardManager.isKeyguardSecure();
                boolean isDeviceInLockedState = keyguardManager.isKeyguardLocked();

                // Four cases: locked and secure is already done; locked or unlocked without a
                // secure keyguard cannot be locked; unlocked and secure is locked now.
                if (isDeviceInLockedState) {
                    if (isSecureKeyguardOn) {
                        Log.i("ThreatDetectionService", "Device is already Locked: Secure Keyguard is Enabled");
                    } else {
                        Log.e("ThreatDetectionService", "Could not Lock Device: Please enable Secure Keyguards like PIN, Pattern, Password");
                    }
                } else {
                    if (isSecureKeyguardOn) {
                        //Device is unlocked and a secure keyguard is set: lock it now
                        mMultiUserManager.lockNow();
                        generateThreatResultXML("BrickDevice", "Device is locked successfully");

                        try {
                            // Waits two seconds after locking before resumeDevice is called; an
                            // interrupt just shortens the wait.
                            Thread.sleep(2000);
                        } catch (Exception e) {

                        }

                        mMultiUserManager.resumeDevice();
                        Log.i("ThreatDetectionService", "Device is Locked Successfully: Secure Keyguard is Enabled");
                    } else {
                        Log.e("ThreatDetectionService", "Could not Lock Device: Please enable Secure Keyguards like PIN, Pattern, Password");
                    }
                }
            }
        }
    }

    /**
     * Watches the selected client's app folder; deleting or moving out a file whose name contains
     * apk_name broadcasts the MDM client removal threat and runs its countermeasures.
     */
    private void mdmSystemAppDirWatcherStart() {
        //Start watching for the directories
        mFolderObserver = new FileObserver(sysAppDirectoryPath) {
            public void onEvent(int event, String path) {
                if (path == null) {
                    Log.e("ThreatDetectionService", "Received Null file path from observer");
                } else {
                    String msg;
                    switch (event) {
                        case FileObserver.DELETE:
                            // FileObserver reports paths relative to the watched folder, so the
                            // name check is a substring match.
                            if (path.indexOf(apk_name) >= 0) {
                                msg = apk_name + " was Deleted";
                                Log.e("ThreatDetectionService", msg);
                                sendMdmClientRemovedBroadcast("com.symbol.osx.threatdetectionservice.THREAT_MDMADMIN_APK", msg);
                                prepareCounterMeasures(mMDMClientRemovalThreatObject);
                            }
                            return;
                        // This case falls through into default, whose return ends the event.
                        case FileObserver.MOVED_FROM:
                            if (path.indexOf(apk_name) >= 0) {
                                msg = apk_name + " was Moved";
                                Log.e("ThreatDetectionService", msg);
                                sendMdmClientRemovedBroadcast("com.symbol.osx.threatdetectionservice.THREAT_MDMADMIN_APK", msg);
                                prepareCounterMeasures(mMDMClientRemovalThreatObject);
                            }
                        default:
                            return;
                    }
                }
            }
        };

        mFolderObserver.startWatching();
    }

    /**
     * Broadcasts the given threat action and records the message under MdmClientRemoval.
     */
    private void sendMdmClientRemovedBroadcast(String action, String message) {
        Log.e("ThreatDetectionService", "sendMdmClientRemovedBroadcast ");
        Intent threatDetectedIntent = new Intent();
        threatDetectedIntent.setAction(action);
        sendBroadcast(threatDetectedIntent);
        generateThreatResultXML("MdmClientRemoval", message);
        Log.e("ThreatDetectionService", "sendMdmClientRemovedBroadcast END sent intent " + action);
    }

    /**
     * Appends one XML element to ThreatResults.xml, e.g. tag "DataWipe" gives <DataWipe>
     * [timestamp] message</DataWipe>; the file is a sequence of such elements with no root.
     * Synchronized because the binder, receiver, timer and uninstall callback threads all write to
     * it.
     */
    private synchronized boolean generateThreatResultXML(String tag, String message) {

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // A timestamp prefix is added to every message.
        message = " [" + timestamp.toString() + "] " + message;

        try {
            if (!xmlResultFile.exists()) {
                xmlResultFile.createNewFile();
            }

            try {
                //Running file system command to change file permission
                Runtime.getRuntime().exec("chmod 777 " + xmlResultFile);

            } catch (IOException e) {
                Log.e("ThreatDetectionService", "Unable to change the " + xmlResultFile + " file permission");
            }
        } catch (IOException e) {
            Log.e("IOException", "exception in createNewFile() method");
        }

        FileOutputStream outputStream = null;
        try {
            // Append mode keeps earlier entries; if opening fails the stream stays null and the
            // serializer call below throws, giving false.
            outputStream = new FileOutputStream(xmlResultFile, true);    // true will be same as Context.MODE_APPEND
        } catch (FileNotFoundException e1) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }

        // we create a XmlSerializer in order to write xml data
        XmlSerializer serializer = Xml.newSerializer();

        try {
            // we set the FileOutputStream as output for the serializer, using UTF-8 encoding
            serializer.setOutput(outputStream, "UTF-8");
            // set indentation option
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // The tag is used as the element name, so callers must pass valid XML names.
            serializer.startTag(null, tag);
            serializer.text(message);
            serializer.endTag(null, tag);

            serializer.flush();

            outputStream.flush();

        } catch (Exception e) {
            Log.e("ThreatDetectionService", "error occurred while creating xml file");
            // False only when writing the element fails; file creation problems above are logged
            // and writing is still attempted.
            return false;
        } finally {
            // finally we close the file stream
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                Log.e("ThreatDetectionService", "error occurred while closing xml file");
            }
        }

        return true;
    }

    /**
     * Reads ro.product.model through getprop and returns "Blaze" for that model or "Nimbus" for
     * anything else, including read errors.
     */
    private String findDeviceName() {
        String deviceResponse = "";
        try {

            Process process = Runtime.getRuntime().exec("/system/bin/getprop ro.product.model");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            deviceResponse = bufferedReader.readLine();
            bufferedReader.close();
            process.destroy();
            Log.i("ThreatDetectionService", "Got getprop response:" + deviceResponse);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("ThreatDetectionService", "Got Error response:" + deviceResponse);
        }

        if (deviceResponse.trim().equals("Blaze")) { //Blaze
            Log.i("ThreatDetectionService", "Got Blaze device");
        } else {
            deviceResponse = "Nimbus";
            Log.i("ThreatDetectionService", "Got device response " + deviceResponse);
        }

        return deviceResponse;
    }

    /**
     * Throws SecurityException unless the binder caller holds the service's control permission.
     */
    private void enforcePermission() {
        enforceCallingPermission(
                "com.symbol.osx.threatdetectionservice.permission.BIND_THREAT_DETECTION_SERVICE_CONTROL",
                "ThreatDetectionService permission");

    }

    /**
     * Binder interface for configuring threats, managing the logs and choosing the MDM client;
     * most calls check permission first.
     */
    private final IThreatDetectionService.Stub mBinder = new IThreatDetectionService.Stub() {

        @Override
        public boolean setThreatMaxPasswordLimit(boolean enable, Bundle bundle) {
            boolean result = false;
            // Each threat setter follows the same steps: a null bundle only records an error and
            // returns false; otherwise the in-memory actions and flag are replaced, the JSON file
            // is rewritten and true is returned.
            enforcePermission();

            if (null != bundle) {
                // In-memory state is updated before the file, so the change applies at once even
                // if the file write fails.
                fillThreatObject(mMaxPasswdExpiryThreatObject, enable, bundle);
                mMaxPasswdExpiryThreatObject.enabled = enable;
                //Update the threat flie
                updateJsonString(MAX_PASSWORD_LIMIT_THREAT, enable, bundle, 0);
                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for Max Password Expiry Threat");
                result = true;
            } else {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for Max Password Expiry Threat");
            }

            return result;
        }

        @Override
        public boolean setThreatMdmClientRemoval(boolean enable, Bundle bundle) {
            enforcePermission();
            boolean result = false;
            if (null != bundle) {
                fillThreatObject(mMDMClientRemovalThreatObject, enable, bundle);
                mMDMClientRemovalThreatObject.enabled = enable;
                updateJsonString(MDM_CLIENT_REMOVAL_THREAT, enable, bundle, 0);
                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for MDM Client Removal Threat");
                result = true;
            } else {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for MDM Client Removal Threat");
            }
            return result;
        }

        @Override
        public boolean setThreatMdmConsoleCommand(boolean enable, Bundle bundle) {
            enforcePermission();
            boolean result = false;

            if (null != bundle) {
                fillThreatObject(mMDMConsoleThreatObject, enable, bundle);
                mMDMConsoleThreatObject.enabled = enable;

                //Update the threat file
                updateJsonString(MDM_CONSOLE_COMMAND_THREAT, enable, bundle, 0);
                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for MDM Console Command Threat");
                result = true;
            } else {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for MDM Console Command Threat");
            }
            return result;
        }

        @Override
        public boolean setThreatEasCommmand(boolean enable, Bundle bundle) {
            enforcePermission();
            boolean result = false;

            if (null != bundle) {
                fillThreatObject(mEASCommandThreatObject, enable, bundle);
                mEASCommandThreatObject.enabled = enable;

                //UPdate the threat file
                updateJsonString(EAS_COMMAND_THREAT, enable, bundle, 0);
                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for EAS Command Threat");
                result = true;
            } else {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for EAS Command Threat");
            }
            return result;
        }

        @Override
        public boolean setThreatRootedDevice(boolean enable, Bundle bundle) {
            enforcePermission();
            boolean result = false;

            if (null != bundle) {
                fillThreatObject(mRootThreatObject, enable, bundle);
                mRootThreatObject.enabled = enable;

                updateJsonString(ROOTED_DEVICE_THREAT, enable, bundle, 0);
                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for Rooted Device Threat");
                result = true;
            } else {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for Rooted Device Threat");
            }
            return result;
        }

        @Override
        public boolean setThreatWifiDisconnetedTimeout(boolean enable, Bundle bundle, int timeOut) {
            // The timeout is taken in minutes and stored in milliseconds, both in memory and on
            // disk.
            enforcePermission();
            boolean result = false;


            // Enabling with 0 minutes is rejected, as is a null bundle or a negative timeout.
            if (true == enable && timeOut == 0) {
                generateThreatResultXML("ThreatMatrix", "Error cannot enable WifiThreat with 0 timeout");
            } else if (null != bundle && timeOut >= 0) {
                fillThreatObject(mWiFiThreatObject, enable, bundle);
                mWiFiThreatObject.enabled = enable;

                if (false == enable) {
                    timeOut = 0;
                }
                // E.g. 10 minutes gives 10 * 60 * 1000 = 600000 ms; disabling forces 0, which
                // reloads as disabled.
                mWiFiThreatObject.wifiTimeout = (timeOut * 60 * 1000);

                // Disabling also cancels a pending countdown so it cannot fire later.
                if ((false == enable) && (mTimer != null)) {
                    mTimer.cancel();
                    mTimer = null;
                }
                //Timeout is stored in milliseconds
                updateJsonString(WIFI_DISCONNECT_THREAT, enable, bundle, (timeOut * 60 * 1000));
                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for WIFI Disconnected Timeout Threat");
                result = true;
            } else {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for WIFI Disconnected Timeout Threat");
            }
            return result;
        }

        // Deletes the results log and the dump, then writes a fresh entry, so ThreatResults.xml is
        // recreated holding only that entry.
        @Override
        public boolean clearThreatLogs() {
            enforcePermission();
            File dumpfile = new File(threatResultXmlPath.concat("threatconfig.dump"));

            try {
                if (xmlResultFile.exists()) {
                    xmlResultFile.delete();
                }
                if (dumpfile.exists()) {
                    dumpfile.delete();
                }
                // Returns true even if a delete returned false, since only thrown exceptions reach
                // the error path.
                generateThreatResultXML("ThreatMatrix", "Log files ThreatResults.xml and threatconfig.dump are cleared");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("IOException", "exception in createNewFile() method");
            }
            generateThreatResultXML("ThreatMatrix", "Error clearing Log files ThreatResults.xml and threatconfig.dump");
            return false;
        }

        // Concatenates the six threat JSON files into threatconfig.dump beside the results log,
        // each followed by two newline bytes; returns true only when every file exists and no
        // exception is thrown.
        @Override
        public boolean dumpThreatConfiguration() {
            enforcePermission();
            boolean result = false;
            File dumpfile = new File(threatResultXmlPath.concat("threatconfig.dump"));
            ArrayList<File> list = new ArrayList<File>();
            //Put all the files into this list
            list.add(new File(filePath.concat(EAS_COMMAND_THREAT)));
            list.add(new File(filePath.concat(MDM_CLIENT_REMOVAL_THREAT)));
            list.add(new File(filePath.concat(MDM_CONSOLE_COMMAND_THREAT)));
            list.add(new File(filePath.concat(MAX_PASSWORD_LIMIT_THREAT)));
            list.add(new File(filePath.concat(ROOTED_DEVICE_THREAT)));
            list.add(new File(filePath.concat(WIFI_DISCONNECT_THREAT)));
            String msg = "";

            try (FileOutputStream outputStream = new FileOutputStream(dumpfile, false)) {

                byte[] buf = new byte[1024];
                int len;
                byte[] newLine = {0x0A};

                for (File file : list) {

                    // A missing file is skipped and its name collected, which makes the result
                    // false while the rest are still dumped.
                    if (!file.exists()) {
                        msg += " " + file.getName();
                        continue;
                    }

                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        while ((len = inputStream.read(buf)) >= 0) {
                            outputStream.write(buf, 0, len);
                            outputStream.flush();
                        }
                    }
                    //Separate each file from the next with two newlines
                    outputStream.write(newLine, 0, 1);
                    outputStream.write(newLine, 0, 1);
                    outputStream.flush();
                }
                dumpfile.setReadable(true, false);
                dumpfile.setExecutable(true, false);
                dumpfile.setWritable(true, false);

                // msg stays empty only when no file was missing.
                if (msg.isEmpty()) {
                    result = true;
                    msg = "Configuration is dumped to threatconfig.dump";
                } else {
                    result = false;
                    msg = "Error dumping threatconfig.dump, Configuration missing for threats: " + msg;
                }
                generateThreatResultXML("ThreatMatrix", msg);
                return result;
            } catch (Exception e) {
                e.printStackTrace();

            }

            return result;
        }

        // Selects the MDM client whose APK folder is watched, returning 1 when accepted, 0 when
        // the package is not installed, -1 for an APK under /data/app/, and -2 when the same file
        // name exists in both /system/app/ and /system/priv-app/.
        @Override
        public int setMdmClientName(String package_name) {
            enforcePermission();
            int result;
            PackageManager packageManager = getPackageManager();

            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(package_name, 0);    //Get the applicationinfo
                String source_dir = applicationInfo.publicSourceDir;                    //get the complete path of the apk of the package
                File file = new File(source_dir);
                String file_name = file.getName();
                String parent_dir = file.getParent() + "/";                //get the path of the directory

                // E.g. publicSourceDir "/system/priv-app/Foo.apk" gives file name "Foo.apk" and
                // folder "/system/priv-app/".
                if (parent_dir.equals("/data/app/") == true) { //We do not support packages in data directory
                    Log.d("ThreatDetectionService", "mdmclient in data app folder not supported");
                    result = -1;
                } else {
                    File system_apps = new File("/system/app/" + file_name);
                    File system_priv_apps = new File(privAppDirectoryPath + file_name);

                    // A file in both system folders would leave it unclear which copy to watch, so
                    // that case is refused.
                    if (system_apps.exists() == true && system_priv_apps.exists() == true) { //If present in both the system directories we cannot support two mdmclients
                        Log.d("ThreatDetectionService", "mdmclient present in both system folders not supported");
                        result = -2;
                    } else {//Finally if present in only one directory we accept it.
                        // The choice is kept in memory for the watcher and committed to
                        // preferences so onCreate can restart the watcher later.
                        apk_name = file_name;
                        sysAppDirectoryPath = parent_dir;

                        //Store the selection so the watcher can be restarted in onCreate
                        threatEditor.putString(app_key, apk_name);
                        threatEditor.putString(path_key, sysAppDirectoryPath);
                        threatEditor.putString(package_key, package_name);
                        threatEditor.commit();
                        //Start observer
                        if (mFolderObserver != null) {
                            // Only one folder observer is kept; the old one is stopped before the
                            // new one replaces it.
                            mFolderObserver.stopWatching(); //Stopping old watcher if started at power on .
                        }
                        mdmSystemAppDirWatcherStart();
                        result = 1;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("ThreatDetectionService", "mdmclient package dont exists in device");
                result = 0;
                e.printStackTrace();
                /* package not found */
            }
            return result;
        }

        // Returns the stored package name, or null if none was ever accepted; unlike the other
        // calls it does not check permission.
        @Override
        public String getMdmClientName() {
            return threatPreference.getString(package_key, null);
        }
    };
}
