/*
 * Links the app to a remote server over Bluetooth Low Energy, keeping all state in static fields
 * shared by the scan callback, the GATT callback and a background write loop. init() gets the
 * adapter, derives UUIDs from a CDN string, starts a filtered scan and starts WriteThread. A scan
 * result or menu choice then reaches reconnect(), and onServicesDiscovered picks the write and
 * notify characteristics. Outgoing data passes through sendToServer into writeQueue or a
 * latest-matrix slot, which WriteThread drains every 30 ms. Incoming notifications are joined from
 * 20-byte packets, optionally gunzipped, then applied as object updates, executed as text or
 * forwarded to a WebSocket.
 */
package com.brivorio.android.lepton;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.java_websocket.WebSocket;

public class Bluetooth {
    /**
     * When true, connectionMenu offers a choice between WiFi and Bluetooth and search() dismisses
     * the current dialog; when false, init() runs directly and the scan message carries the app
     * version.
     */
    public static boolean ALLOW_WIFI = true;
    public static String TAG = "Lepton";

    /**
     * Picks the "Loading" rather than the "Updating" progress text in WriteThread; it is cleared
     * the first time an update burst ends.
     */
    private static boolean FIRST_UPDATE = true;
    /**
     * Selects the 29-byte quaternion encoding in sendClientModelView instead of the 12-float
     * matrix encoding.
     */
    public static boolean QUATERNIONS = false;
    public static boolean INTERPOLATE_FP = true;
    /**
     * Request code passed with the enable-Bluetooth intent.
     */
    private static int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000L;
    /**
     * Set by setUUIDs from uuidFromBaseURL with modifier 2; the write UUID below uses modifier 1.
     */
    private static String notifyCharacteristicUUID;
    private static String writeCharacteristicUUID;
    /**
     * Stays null until init() succeeds, and init() also uses it as the "already initialized"
     * marker; startScan and getBondedDevices need it set.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private static Callback bluetoothCallback;
    private static BluetoothLeScanner scanner;
    private static BluetoothAdapter.LeScanCallback leScanCallback;
    private static Handler handler;

    /**
     * Kept so that stopScan can hand the same callback object back to the scanner that started it.
     */
    private static ScanResults scanResults;
    /**
     * An empty name makes onScanResult accept any named device and show a choice; a non-empty name
     * restricts results to that name and makes the scan reconnect to it automatically.
     */
    public static String LAST_CONNECTED_DEVICE = "";
    private static BluetoothGatt bluetoothGatt;
    /**
     * setUUIDs creates placeholder characteristics here; onServicesDiscovered replaces both with
     * the ones the remote service reports.
     */
    private static BluetoothGattCharacteristic writeCharacteristic;
    private static BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * The Client Characteristic Configuration descriptor of the notify characteristic, kept so
     * WriteThread can retry writing it.
     */
    private static BluetoothGattDescriptor descriptor;
    /**
     * Compared with Lepton.getTime() against SCANNING_TIMEOUT, both in onScanResult and in
     * WriteThread.
     */
    private static double SCANNING_START_TIME;
    public static double SCANNING_TIMEOUT = 2;
    /**
     * Only affects the placeholder write characteristic; the discovered characteristic brings its
     * own properties.
     */
    public static boolean NO_WRITE_RESPONSE = true;
    /**
     * Filled by sendToServer and drained from the head by WriteThread, one element per loop;
     * Vector makes each single call synchronized.
     */
    private static Vector<byte[]> writeQueue = new Vector<>();
    /**
     * Holds only the newest matrix packet; each call overwrites it, so older matrices that were
     * never written are dropped, and it is sent only when the queue path is idle.
     */
    private static byte[] lastClientModelView = null;
    private static boolean scanning;
    private static boolean SUBSCRIBED;
    /**
     * Scan results in the order first seen; the index into this list is what connect() and the
     * device menu use.
     */
    private static Vector<BluetoothDevice> matchedDevices = new Vector<>();
    private static BluetoothDevice matchedDevice;
    /**
     * Refilled by each getBondedDevices call, so its order matches the returned name list that
     * connectBonded indexes into.
     */
    private static Vector<BluetoothDevice> bondedDevices = new Vector<BluetoothDevice>();
    /**
     * Created lazily; keys are "objectIndex command", so a later packet for the same object and
     * command replaces an earlier one.
     */
    private static Hashtable<String, byte[]> postponedPackets = null;
    /**
     * Distinct object names touched by updates; with createdObjects it forms the count shown in
     * the progress dialog.
     */
    private static HashSet<String> affectedObjects = new HashSet<String>();
    private static int createdObjects = 0;
    public static boolean SHOW_INIT_MENU = false;
    /**
     * The last explicit object name seen in a text command, substituted wherever a later command
     * uses "*".
     */
    private static String shrinkObjectName = "";
    /**
     * When set, it receives "true" once a login message arrives in container mode, and is then
     * cleared.
     */
    public  static WebSocket CONNECTION_REQUEST_FROM = null;
    /**
     * Holds the queue head while WriteThread tries to send it; in container mode a head that keeps
     * failing is parked here and requeued after the notify descriptor is written.
     */
    private static byte[] POSTPONED_MSG = null;
    /**
     * CONNECTED and DISCOVERED must both be true before WriteThread drains writeQueue.
     */
    private static boolean CONNECTED = false;
    private static boolean DISCOVERED = false;
    private static boolean BLUETOOTH_CONNECTION_LOST = true;
    private static boolean WRITE_DESCRIPTOR_FAILED = false;
    /**
     * The standard Bluetooth UUID of the Client Characteristic Configuration descriptor, written
     * to enable notifications.
     */
    private static final String CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Both values are in Lepton.getTime() units; WriteThread repeats service discovery once
     * SERVICE_DISCOVERY_TIMEOUT has passed since this start time while still undiscovered.
     */
    private static double SERVICE_DISCOVERY_STARTED_TIME = 0;
    private static double SERVICE_DISCOVERY_TIMEOUT = 2.0;
    /**
     * Set when a response timeout shows the "does not respond" dialog, so the next notification
     * knows to dismiss it.
     */
    private static boolean VR_SERVER_NOT_RESPONDING;
    /**
     * Time of the last scene-changing message; zero means no update burst is in progress.
     */
    private static double LAST_MESSAGE_TIME;
    /**
     * Gates the response-timeout dialog, the lost-connection prefix in startScan and the
     * failure-driven search in WriteThread.
     */
    private static boolean AUTO_RECONNECT;

    /**
     * Turned on by a login message ending in "echo"; WriteThread then sends periodic echoes and
     * reconnects if replies stop.
     */
    public static boolean USE_ECHO = false;
    private static double ECHO_SENT, ECHO_RECEIVED, ECHO_CHECKED;
    private static double ECHO_TIMEOUT = 3.0;
    private static double ECHO_PERIOD = 2.0;
    /**
     * Non-null only while reconnect() rescans for a named device; it keeps startScan from clearing
     * matchedDevice and lets onScanResult refresh an already-listed device.
     */
    private static String RESCAN_FOR_DEVICE;
    /**
     * Decides how handleMenuItem reads the chosen item index.
     */
    public static MENU menu = MENU.NONE;
    /**
     * Consecutive failed writes of the queue head; it is reset on a successful send or by
     * clearWriteQueue.
     */
    private static int failureCount = 0;
    /**
     * Set by the write thread itself when it starts running; init() only starts a thread while it
     * is false.
     */
    private static boolean WRITE_THREAD_STARTED = false;
    /**
     * Used both as seconds to wait for a response and, divided by PERIOD in milliseconds, as a
     * failure threshold: 1.0 * 1000 / 30 = 33.3, so the 34th failure in a row crosses it.
     */
    private static double WRITE_TIMEOUT = 1.0;
    /**
     * Set when a sent message awaits a response and reset to zero by any incoming notification; a
     * positive value starts the response timeout.
     */
    private static double LAST_SENT_TIME;
    /**
     * True from a successful write initiation until onCharacteristicWrite; while it is true,
     * sendToServer drops data sent with wait set to false.
     */
    private static boolean LAST_SENT_MSG;
    /**
     * Double.MAX_VALUE disables the delayed rescan menu; showNoServers sets a real time and
     * WriteThread resets it after showing the menu.
     */
    private static double SHOW_RESCAN_MENU_ON_TIME = Double.MAX_VALUE;
    private static int packetsCount;
    private static double startTime, endTime;

    /**
     * NONE and LEPTONVR_MENU_MODE have no case in handleMenuItem, so choosing an item then only
     * dismisses the dialog.
     */
    enum MENU {NONE, CONNECTION_MENU_MODE, DEVICE_MENU_MODE, RESCAN_MENU_MODE, LEPTONVR_MENU_MODE}  ;

    /**
     * Builds a quoted list of names in matchedDevices order: two devices named A and B give
     * "['A','B']", an empty list gives "[]".
     */
    public static String getMatchedDevices() {
        String s = "[";
        for (int i = 0; i < matchedDevices.size(); i++) {
            if (i > 0) {
                s += ",";
            }
            s += "'" + matchedDevices.elementAt(i).getName() + "'";
        }
        s += "]";
        return s;
    }

    /**
     * Rebuilds bondedDevices in the same iteration order as the returned string, so index i in the
     * string is element i of the vector for connectBonded.
     */
    public static String getBondedDevices() {
        bondedDevices.clear();
        Set<BluetoothDevice> bondedDevs = bluetoothAdapter.getBondedDevices();

        String s = "[";
        boolean first = true;
        for (BluetoothDevice device : bondedDevs) {
            if(!first) {
                s += ",";
            }
            first = false;
            bondedDevices.add(device);
            s += "'" + device.getName() + "'";
            Log.w(TAG, "Connected device: " + device.getName());
        }
        s += "]";
        return s;
    }

    /**
     * All three UUIDs come from the same CDN string and differ only in the fourth hex pair
     * (modifier 0, 1 or 2); a null cdn lets uuidFromBaseURL pick its source.
     */
    public static void setUUIDs(String cdn) {
        Lepton.UUID = uuidFromBaseURL(0, cdn);
        writeCharacteristicUUID = uuidFromBaseURL(1, cdn);
        writeCharacteristic = new BluetoothGattCharacteristic(java.util.UUID.fromString(writeCharacteristicUUID), NO_WRITE_RESPONSE ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristicUUID = uuidFromBaseURL(2, cdn);
        notifyCharacteristic = new BluetoothGattCharacteristic(java.util.UUID.fromString(notifyCharacteristicUUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    }
    /**
     * The first call sets the UUIDs, gets the adapter, starts scanning and starts the write
     * thread; later calls restart the search outside container mode or drop the connection and
     * redo setup inside it.
     */
    public static boolean init() {
        if (bluetoothAdapter != null) {
            // Already initialized: outside of container mode restart the search, otherwise drop the current connection
            if(!Lepton.CONTAINERVR) {
                search();
                return true;
            }
            else
            {
                disconnect();
            }
        }
        // Lepton VR connects to any CDN, while QA - only to the same as in project info

        setUUIDs(null);

        Log.w(TAG, "UUID from BASE_URL: " + Lepton.UUID);
        // The adapter is assigned inside the test; without Bluetooth support init returns false
        // before any scan or thread starts.
        if ((bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null) {
            Log.w(TAG, "Device does not support Bluetooth");
            return false;
        } else {
            Log.w(TAG, "Device supports Bluetooth");
        }
        if (!bluetoothAdapter.isEnabled()) {
            // Asks the user to enable Bluetooth; the code carries on to startScan without waiting
            // for the answer.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Lepton.activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            Log.w(TAG, "Bluetooth is enabled");
        }
        startScan();
        // Keeps a repeated init() from starting a second write loop once the first one is running.
        if(!WRITE_THREAD_STARTED) {
            new Thread(new WriteThread()).start();
        }
        return true;
    }

    /**
     * The three items are the version label (0), WiFi (1) and Bluetooth (2), the same indexes
     * handleMenuItem checks in CONNECTION_MENU_MODE.
     */
    public static void connectionMenu()
    {
        if(ALLOW_WIFI) {
            Log.w(TAG, "Show Connection menu");
            LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0, 0, 0, new  String[] { "(App Version " + Version.VERSION + ")", "Connect over WiFi", "Connect over Bluetooth" }, "Arial", 32);
            VR_Client.VR_MENU_MODE = true;
            menu = MENU.CONNECTION_MENU_MODE;
        }
        else
        {
            init();
        }
    }

    /**
     * The chosen item is handled by handleMenuItem, which restarts the scan in RESCAN_MENU_MODE.
     */
    public static void rescanMenu()
    {
        LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0, 0, 0, new  String[] { "Ensure the app is running on iPAD in 3D view and RESTART SCAN"}, "Arial", 32);
        VR_Client.VR_MENU_MODE = true;
        menu = MENU.RESCAN_MENU_MODE;
    }

    public static void handleMenuItem(int item)
    {
        Log.w(TAG, "***** Handle menu item " + item + " of " + menu);
        // Item 0 of the connection menu is the version label, so it returns before the dialog is
        // dismissed and the menu stays up.
        if((menu == MENU.CONNECTION_MENU_MODE) && (item == 0))
            return;     // Does nothing yet
        LeptonVRDialog.dismissVRDialog();
        switch(menu)
        {
            case CONNECTION_MENU_MODE:
                // Choose between WiFi and Bluetooth
                menu = MENU.NONE;
                VR_Client.VR_MENU_MODE = false;
                // WiFi disables Bluetooth and connects through VR_Client; Bluetooth enables it and
                // runs the full init.
                if(item == 1) {
                    Lepton.BLUETOOTH_ENABLED = false;
                    new VR_Client();
                    VR_Client.connect();
                }
                if(item == 2) {
                    Lepton.BLUETOOTH_ENABLED = true;
                    Bluetooth.init();
                }
                break;
            case DEVICE_MENU_MODE:
                // list of devices - connect to the selected device
                connect(item);
                break;
            case RESCAN_MENU_MODE:
                menu = MENU.NONE;
                startScan();
                break;
        }
    }

    /**
     * Selects a device from matchedDevices by index, refuses in container mode to reconnect to a
     * device already connected and discovered, chooses the UUID set, remembers the name and hands
     * over to reconnect().
     */
    public static void connect(int deviceIndex) {
        Log.w(TAG, "Bluetooth.connect to " + deviceIndex);
        for(int i = 0; i < matchedDevices.size(); i++) {
            Log.w(TAG, i + ": " + (matchedDevices.elementAt(i) != null ? matchedDevices.elementAt(i).getName() : null));
        }

        matchedDevice = matchedDevices.elementAt(deviceIndex);

        if (Lepton.CONTAINERVR) {
            // If started in DDD mode, check if the user is not trying to connect to the same device
            if(CONNECTED && DISCOVERED && matchedDevice.getName().equals(LAST_CONNECTED_DEVICE)) {
                // Do not allow to connect to the same device if it is already connected
                LAST_CONNECTED_DEVICE = matchedDevice.getName();
                Log.e(TAG, "Device " + LAST_CONNECTED_DEVICE + " is already connected!");
                return;
            }
            // An index of 100 or more derives the UUIDs from the same fixed string that startScan
            // adds as its second scan filter; lower indexes use Lepton.CDN_FOR_VRSERVER.
            if(deviceIndex >= 100)
                setUUIDs("1234567890123456");
            else
                setUUIDs(Lepton.CDN_FOR_VRSERVER);
        }
        menu = MENU.NONE;
        Log.w(TAG, "Bluetooth.connect to " + matchedDevice.getName() + " LAST_CONNECTED_DEVICE=" + LAST_CONNECTED_DEVICE + " BLUETOOTH_CONNECTION_LOST=" + BLUETOOTH_CONNECTION_LOST);
        // Remembered before reconnect() so later scans accept only this name and reconnect to it
        // on their own.
        LAST_CONNECTED_DEVICE = matchedDevice.getName();
        reconnect();
    }

    /**
     * Indexes bondedDevices, so getBondedDevices must have run first to fill it in the order the
     * caller saw; the UUIDs always come from Lepton.CDN_FOR_VRSERVER.
     */
    public static void connectBonded(int deviceIndex) {
        setUUIDs(Lepton.CDN_FOR_VRSERVER);
        matchedDevice = bondedDevices.elementAt(deviceIndex);
        LAST_CONNECTED_DEVICE = matchedDevice.getName();
        reconnect();
    }

    /**
     * Queues three text messages; only the middle one awaits a response, which starts the timeout
     * checked in sendToServer.
     */
    public static void requestSceneState()
    {
        if(!Lepton.CONTAINERVR) {
          sendToServer("lepton.fireEvent('vrDisplayOn(true,OculusQuest)')");
          sendToServer("lepton.requestSceneState", true, true);
          sendToServer("lepton.fireEvent('vrStable')");
        }
    }
    /**
     * Shows a status dialog outside container mode, filters the scan on the service UUID (plus a
     * second fixed UUID in container mode), starts a low-latency scan and records its start time.
     */
    private static void startScan() {
        Log.w(TAG, "Bluetooth start scanning for " + Lepton.UUID + " LAST_CONNECTED_DEVICE=" + LAST_CONNECTED_DEVICE);
        Log.w(TAG, "Bluetooth bonded devices " + getBondedDevices());
        if (!Lepton.CONTAINERVR) {
            // An empty remembered name means any server may be picked; otherwise the app waits for
            // the one it used before.
            String message = LAST_CONNECTED_DEVICE.equals("") ? "Scanning for VR servers available over Bluetooth " : "Waiting for VR server (currently in AR mode) ";
            if(!ALLOW_WIFI)
                message += "(v. " + Version.VERSION +")";
            if(AUTO_RECONNECT && BLUETOOTH_CONNECTION_LOST)
                message = "Bluetooth connection lost. " + message;
            LeptonVRDialog.createVRDialog(0, 0, 0, 0, 1, 0, message, "Arial", 20);
            Log.w(TAG, message);
        }

        // During a reconnect rescan matchedDevice is kept, since reconnect() polls for it to be
        // set again.
        if(RESCAN_FOR_DEVICE == null) {
            matchedDevice = null;
            matchedDevices.clear();
        }
        // The scanner is fetched on every start because stopScan sets the field to null.
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ScanFilter.Builder filter = new ScanFilter.Builder();
        filter.setServiceUuid(ParcelUuid.fromString(Lepton.UUID));
        Vector<ScanFilter> scanFilters = new Vector<ScanFilter>();
        scanFilters.add(filter.build());
        if(Lepton.CONTAINERVR) {
            // When started in DDD mode, scan for any LeptonVR or iPad server
            ScanFilter.Builder filter2 = new ScanFilter.Builder();
            String tmpUUID = uuidFromBaseURL(0, "1234567890123456");
            Log.w(TAG, "Added " + tmpUUID + " to filter");
            filter2.setServiceUuid(ParcelUuid.fromString(tmpUUID));
            scanFilters.add(filter2.build());
        }
        // A fresh callback each time; stopScan passes this latest one, so a scan started with an
        // older callback is no longer reachable through it.
        scanResults = new ScanResults();
        scanner.startScan(scanFilters, scanSettings, scanResults);
        SCANNING_START_TIME = Lepton.getTime();
        // The list is emptied after the scan is started, so it only holds results of this scan.
        matchedDevices.clear();
    }

    /**
     * Setting scanner to null makes repeated calls harmless and tells onScanResult and WriteThread
     * that no scan is active.
     */
    public static void stopScan() {
        if(scanner != null) {
            scanner.stopScan(scanResults);
            scanner = null;
            Log.e(TAG, "Bluetooth scanning stopped");
        }
    }

    /**
     * Drops the connection and the remembered device name, discards pending writes and unloads the
     * model.
     */
    public static void clearAll() {
        disconnect();
        writeQueue.clear();
        LeptonRenderer.unload3DModel();
    }

    public static void clearWriteQueue() {
        writeQueue.clear();
        failureCount = 0;
    }
    /**
     * Marks the link as lost, tears everything down through clearAll and starts a new scan; the
     * dialog angle is reset so the new dialog appears in the default direction.
     */
    private static void search() {
        BLUETOOTH_CONNECTION_LOST = true;
        if(ALLOW_WIFI)
            LeptonVRDialog.dismissVRDialog();
        clearAll();
        startScan();
        LeptonVRImage.currentDialogTheta = 0;
    }
    /**
     * Collects matching devices and, once SCANNING_TIMEOUT has passed, either reconnects to the
     * remembered device or offers a menu of all found devices.
     */
    static class ScanResults extends ScanCallback {
        @Override
        public void onScanFailed (int errorCode) {
            Log.e(TAG, "******** onScanFailed errorCode=" + errorCode);
        }

        @Override
        public void onScanResult (int callbackType, final ScanResult result) {
            // A result counts only if the device has a name and either no device is remembered or
            // the name matches the remembered one.
            if(result != null && result.getDevice().getName() != null && (LAST_CONNECTED_DEVICE.equals("") || LAST_CONNECTED_DEVICE.equals(result.getDevice().getName()))) {
                if(!matchedDevices.contains(result.getDevice())) {
                    matchedDevices.add(result.getDevice());
                    if (Lepton.CONTAINERVR) {
                        Log.e(TAG, "***** Bluetooth Scan type=" + callbackType + " result=" + result.getDevice().getName());
                    }
                }
                else {
                    // During a reconnect rescan, a device seen again replaces its list entry and
                    // becomes matchedDevice, which ends the wait loop in reconnect(); the timeout
                    // logic below is skipped.
                    if (Lepton.CONTAINERVR && RESCAN_FOR_DEVICE != null) {
                        int index = matchedDevices.indexOf(result.getDevice());
                        Log.d(TAG, "onScanResult: Found matched device " + result.getDevice().getName() + " index=" + index);
                        matchedDevices.setElementAt(matchedDevice = result.getDevice(), index);
                        return;
                    }
                }

                // Results arriving before the timeout only accumulate: with a 2 s timeout, devices
                // seen at 0.5 s and 1 s wait until the first result after 2 s triggers the
                // decision.
                if (Lepton.getTime() - SCANNING_START_TIME > SCANNING_TIMEOUT && scanner != null) {
                    if (matchedDevices.size() == 0) {
                        if (!Lepton.CONTAINERVR) {
                            showNoServers();
                        }
                    } else {
                        if (!LAST_CONNECTED_DEVICE.equals("")) {
                            // Only the remembered name is admitted while one is set, so element 0
                            // carries that name; reconnect() calls stopScan, which nulls scanner
                            // and keeps this branch from running again for this scan.
                            matchedDevice = matchedDevices.elementAt(0);
                            LAST_CONNECTED_DEVICE = matchedDevice.getName();
                            reconnect();
                        } else {
                            if (!Lepton.CONTAINERVR) {
                                // Menu order equals list order, which is what connect(item) relies
                                // on; the menu is rebuilt on every later result while the scan
                                // runs.
                                String[] menuItems = new String[matchedDevices.size()];
                                for (int i = 0; i < matchedDevices.size(); i++) {
                                    menuItems[i] = "Connect to " + matchedDevices.elementAt(i).getName();
                                }
                                LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0, 0, 0, menuItems, "Arial", 32);
                                menu = MENU.DEVICE_MENU_MODE;
                            }
                        }
                    }
                }

            }
            else {
                // Covers null results, unnamed devices and devices other than the remembered one.
                Log.e(TAG, "***** Bluetooth Scan type=" + callbackType + " result=" + result + " ignored");
            }
        }
    }

    /**
     * Lets uuidFromBaseURL choose the CDN string itself.
     */
    private static String uuidFromBaseURL(int modifier) {
        return uuidFromBaseURL(modifier, null);
    }

    // Convert the first characters of the CDN to a UUID, for Bluetooth only
    private static String uuidFromBaseURL(int modifier, String cdn) {
        // Builds an 8-4-4-4-12 UUID from the hex of the CDN bytes; for "1234567890123456" and
        // modifier 0 this gives "31323334-3536-3738-3930-313233343536", and modifier 1 turns the
        // first group into "31323335".
        byte[] baseint;
        if(cdn == null) {
            // In QA mode use the last part of the BASE_URL and not CDN from project options
            if(!Lepton.LEPTONVR && !Lepton.CONTAINERVR && (ContentManagerQS.BASE_URL.contains("content-cdn.example") || (ContentManagerQS.BASE_URL.contains("apps.example")))) {
                String BASE_URL = ContentManagerQS.BASE_URL;
                int slash = BASE_URL.lastIndexOf("/");
                cdn = BASE_URL.substring(slash + 1);
            }
            else
            {
                cdn = Lepton.CDN_FOR_VRSERVER;
            }
        }

        // Integer.toHexString writes no leading zero, so a group keeps its width only when every
        // byte lies in 0x10..0x7F, as ASCII letters and digits do.
        baseint = cdn.getBytes();
        StringBuffer uuidString = new StringBuffer();
        uuidString.append(Integer.toHexString(baseint[0]));
        uuidString.append(Integer.toHexString(baseint[1]));
        uuidString.append(Integer.toHexString(baseint[2]));
        uuidString.append(Integer.toHexString(baseint[3] + modifier));

        uuidString.append("-");
        // Strings shorter than 16 need at least 8 bytes: byte 4 is skipped, bytes 5 to 7 are
        // padded with "00", and the last group is all zeros, e.g. "abcdefgh" gives
        // "61626364-0066-0067-0068-000000000000".
        if(cdn.length() < 16) {
            uuidString.append("00");
            uuidString.append(Integer.toHexString(baseint[5]));
            uuidString.append("-");
            uuidString.append("00");
            uuidString.append(Integer.toHexString(baseint[6]));
            uuidString.append("-");
            uuidString.append("00");
            uuidString.append(Integer.toHexString(baseint[7]));
            uuidString.append("-000000000000");
        }
        else
        {
            uuidString.append(Integer.toHexString(baseint[4]));
            uuidString.append(Integer.toHexString(baseint[5]));
            uuidString.append("-");
            uuidString.append(Integer.toHexString(baseint[6]));
            uuidString.append(Integer.toHexString(baseint[7]));
            uuidString.append("-");
            uuidString.append(Integer.toHexString(baseint[8]));
            uuidString.append(Integer.toHexString(baseint[9]));
            uuidString.append("-");
            uuidString.append(Integer.toHexString(baseint[10]));
            uuidString.append(Integer.toHexString(baseint[11]));
            uuidString.append(Integer.toHexString(baseint[12]));
            uuidString.append(Integer.toHexString(baseint[13]));
            uuidString.append(Integer.toHexString(baseint[14]));
            uuidString.append(Integer.toHexString(baseint[15]));
        }
        return uuidString.toString();
    }

    /**
     * Queues the text and waits its turn, without starting the response timeout.
     */
    public static  void sendToServer(String msg) {
        sendToServer(msg, true, false);
    }

    /**
     * Shared by both send paths to log a message text only when it changes.
     */
    static String prevMsg = "";
    public static synchronized void sendToServer(String msg, boolean wait, boolean awaitResponse) {
        if(msg.equals(prevMsg))
            Log.w(TAG, "Bluetooth sendToServer: " + msg);
        prevMsg = msg;

        sendToServer(msg.getBytes(), wait);
        // The timer starts after queueing, so the time spent in the queue counts against
        // WRITE_TIMEOUT.
        if(awaitResponse) {
            LAST_SENT_TIME = Lepton.getTime();
        }
    }

    /**
     * All outgoing data passes here; a first byte of 2 or less marks a matrix, which goes to the
     * single lastClientModelView slot, while other data is queued unless it can be dropped.
     */
    public static synchronized void sendToServer(byte[] data, boolean wait) {
        double currentTime = Lepton.getTime();
        // The timeout is noticed only on the next send: a response awaited from t=10 and a send at
        // t=11.5 gives 1.5 > 1.0, so the dialog appears if AUTO_RECONNECT is on.
        if(LAST_SENT_TIME > 0 && AUTO_RECONNECT && currentTime - LAST_SENT_TIME > WRITE_TIMEOUT) {
            Log.e(TAG, "***** Timeout on response!");
            LeptonVRImage.currentDialogTheta = 0;
            VR_SERVER_NOT_RESPONDING = true;
            if(LeptonVRDialog.dialog == null)
                LeptonVRDialog.createVRDialog(1, 1, 1,1, 0, 0, "VR server does not respond. Please ensure it is running and in 3D View", "Arial", 32);
        }
        // sendClientModelView uses command bytes 1 and 2, while text messages start with printable
        // characters above 2.
        if(data[0] <= 2) {// If a Matrix is being sent, than use lastClientModelView and discard the rest of the data
            lastClientModelView = data;
        }
        else if((LAST_SENT_MSG == false) || wait) {
            writeQueue.add(data);
            Log.w(TAG, "Bluetooth put " + messageText(data) + " into writeQueue LAST_SENT_MSG=" + LAST_SENT_MSG + " queue length=" + writeQueue.size());
        }
    }

    private static String messageText(byte[] data) {
        // Matrix packets are shown by size, since their bytes are binary.
        return data[0] <= 2 ? data.length + " bytes" : new String(data);
    }

    /**
     * Returns whether the write was started, not whether it arrived; it locks the class and the
     * GATT object, the same object onCharacteristicChanged locks, so a write and the handling of
     * an incoming packet never overlap.
     */
    public static synchronized boolean sendBytesToServer(byte[] data) {
        boolean OK;
        if(bluetoothGatt == null)
            return false;
        else
        {
            synchronized(bluetoothGatt) {

                writeCharacteristic.setValue(data);

                OK = bluetoothGatt.writeCharacteristic(writeCharacteristic);
                if (data[0] > 2 && !prevMsg.equals(messageText(data))) {
                    Log.w(TAG, "Bluetooth sendToServer: " + messageText(data) + " OK=" + OK);
                    prevMsg = messageText(data);
                }
                // A started write blocks droppable sends until onCharacteristicWrite clears the
                // flag.
                if (OK)
                    LAST_SENT_MSG = true;
                return OK;
            }
        }
    }

    /**
     * Allocated once at the size of the first mode used; ByteBuffer defaults to big-endian, so
     * outgoing floats are in network byte order.
     */
    private static ByteBuffer fb = null;
    /**
     * Encodes the model-view matrix m, indexed as in a column-major 4x4 layout with translation at
     * 12 to 14, and hands it to sendToServer without waiting.
     */
    public static void sendClientModelView(float[]m) {
        if(QUATERNIONS) {
            if(fb == null) {
                fb = ByteBuffer.allocate(29);
            }

            fb.clear();
            fb.put((byte)2);
            // Trace-based rotation-to-quaternion conversion; it needs 1 + m[0] + m[5] + m[10] > 0.
            // The identity matrix gives qw = sqrt(4)/2 = 1 and qx = qy = qz = 0.
            float qw = (float)Math.sqrt(1.0f + m[0] + m[5] + m[10]) / 2.0f;
            float w4 = (4.0f * qw);
            float qx = (m[6] - m[9]) / w4 ;
            float qy = (m[8] - m[2]) / w4 ;
            float qz = (m[1] - m[4]) / w4 ;
            // Command byte plus seven floats is 1 + 7 * 4 = 29 bytes, the exact buffer size.
            fb.putFloat(qw);
            fb.putFloat(qx);
            fb.putFloat(qy);
            fb.putFloat(qz);
            fb.putFloat(m[12]);  // tx
            fb.putFloat(m[13]);  // ty
            fb.putFloat(m[14]);  // tz
        }
        else
        {
            if(INTERPOLATE_FP) {
                if (fb == null) {
                    fb = ByteBuffer.allocate(50);
                }
                fb.clear(); // ensure takes away any old settings
                // Command byte plus twelve floats fills 49 of the 50 bytes; the whole backing
                // array is sent, so the packet is 50 bytes with a zero last byte.
                fb.put((byte) 1);   // command
                // The first three rows of the matrix are written row by row; the bottom row is not
                // sent.
                fb.putFloat(m[0]);
                fb.putFloat(m[4]);
                fb.putFloat(m[8]);
                fb.putFloat(m[12]);
                fb.putFloat(m[1]);
                fb.putFloat(m[5]);
                fb.putFloat(m[9]);
                fb.putFloat(m[13]);
                fb.putFloat(m[2]);
                fb.putFloat(m[6]);
                fb.putFloat(m[10]);
                fb.putFloat(m[14]);
            }
        }
        // The leading command byte routes this into the lastClientModelView slot, not into the
        // queue.
        sendToServer(fb.array(), false);
    }
    /**
     * One instance, reused across connections, receives all GATT events; offset and discarding
     * carry the reassembly state of the message in progress from one notification to the next.
     */
    static class Callback extends BluetoothGattCallback {
        private int offset = 0;
        private boolean discarding = false;
        /**
         * A 1 MiB reassembly buffer; a message longer than this is dropped, and unzipped data is
         * limited to the same size.
         */
        private byte[] buffer = new byte[1024 * 1024];
        private ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 3,64000 - 3);
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Updated on every state change, so WriteThread stops draining as soon as the link
            // drops.
            CONNECTED = newState == BluetoothProfile.STATE_CONNECTED;
            Log.w(TAG, "Bluetooth GATT connection changed status=" + status + " newState=" + newState);
            Log.w(TAG, "Bluetooth GATT connection changed status=" + (status == BluetoothGatt.GATT_SUCCESS) + " newState(connected)=" + (CONNECTED));

            if(status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    BLUETOOTH_CONNECTION_LOST = false;
                    // Try to discover service after short delay
                    Lepton.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            final int delay = 100;
                            try {Thread.sleep(delay);} catch(InterruptedException ex) {}
                            Log.w(TAG, "Bluetooth try to discover services after " + delay + " ms timeout ");
                            SERVICE_DISCOVERY_STARTED_TIME = Lepton.getTime();
                            bluetoothGatt.discoverServices();
                        }
                    });
                }
                else {
                    // A clean disconnect closes the GATT; only container mode reconnects right
                    // away, on this callback thread after a 100 ms pause.
                    BLUETOOTH_CONNECTION_LOST = true;
                    gatt.close();
                    if(Lepton.CONTAINERVR) {
                        final int delay = 100;
                        try {Thread.sleep(delay);} catch(InterruptedException ex) {}
                        Log.e(TAG, "Bluetooth Try to re-connect");
                        reconnect();
                    }
                }
            } else {
                // A failed status forgets the remembered name, so a later scan accepts any device,
                // then reconnects to matchedDevice.
                LAST_CONNECTED_DEVICE = "";
                BLUETOOTH_CONNECTION_LOST = true;
                gatt.close();
                Log.e(TAG, "Bluetooth Try to re-connect");
                reconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.w(TAG, "Bluetooth onServicesDiscovered status=" + status);
            BluetoothGattService deviceService = gatt.getService(java.util.UUID.fromString(Lepton.UUID));
            Log.w(TAG, "Bluetooth onServicesDiscovered " + Lepton.UUID + " service=" + deviceService);
            // setUUIDs changes Lepton.UUID for the whole class, so the fallback UUID also stays in
            // effect for later scans and discoveries.
            if(deviceService == null && Lepton.CONTAINERVR) {
                // Try again with another uuid - iPAD
                setUUIDs("1234567890123456");
                deviceService = gatt.getService(java.util.UUID.fromString(Lepton.UUID));
                Log.w(TAG, "Bluetooth onServicesDiscovered " + Lepton.UUID + " service=" + deviceService);
            }
            if(deviceService == null)
                return;     // Not discovered: the write thread discovers the services again on timeout
            Log.w(TAG, "Bluetooth onServicesDiscovered service.getUuid()=" + deviceService.getUuid());
            List<BluetoothGattCharacteristic> list = deviceService.getCharacteristics();
            Log.w(TAG, "Bluetooth list.size()=" + list.size());

            int i = 0;
            for(BluetoothGattCharacteristic chara : list) {
                Log.w(TAG, "Bluetooth                   chara='" + chara.getUuid() + "'");
                if(i == 0) {
                    // First characteristic for writing
                    writeCharacteristic = chara;
                    Log.w(TAG, "Bluetooth writeCharacteristic UUID=" + writeCharacteristic.getUuid());
                    i++;
                    continue;
                }
                // write/notify
                notifyCharacteristic = chara;
                // A characteristic without a CCC descriptor cannot be subscribed and is skipped,
                // so DISCOVERED stays false unless another characteristic succeeds.
                descriptor = notifyCharacteristic.getDescriptor(java.util.UUID.fromString(CCC_DESCRIPTOR_UUID));
                if(descriptor == null) {
                    // Not discovered: the write thread discovers the services again on timeout
                    Log.e(TAG, "No CCC descriptor");
                    continue;
                }
                else {
                    Log.w(TAG, "CCC descriptor exists " + descriptor.toString());
                }

                Log.w(TAG, "Bluetooth notifyCharacteristic UUID=" + notifyCharacteristic.getUuid());
                int properties = notifyCharacteristic.getProperties();
                int permissions = notifyCharacteristic.getPermissions();
                Log.w(TAG, "Bluetooth notifications properties=" + properties + " permissions=" + permissions);
                // Notifications need both the local switch set here and the CCC write below that
                // tells the remote side to send them.
                gatt.setCharacteristicNotification(notifyCharacteristic, true);
                Log.w(TAG, "Bluetooth notifications are set");
                SUBSCRIBED = true;
                BLUETOOTH_CONNECTION_LOST = false;

                // Write to CCC descriptor - enable notifications for our notifyCharacteristic
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Only a started descriptor write sets DISCOVERED, which releases the queue; a
                // failure is retried on each WriteThread loop.
                boolean OK = bluetoothGatt.writeDescriptor(descriptor);
                if(OK) {
                    Log.w(TAG, "writeDescriptor succeeded POSTPONED_MSG=" + POSTPONED_MSG);
                    DISCOVERED = true;
                    WRITE_DESCRIPTOR_FAILED = false;
                    // The parked message goes to the end of the queue, behind anything queued
                    // since the failure.
                    if(Lepton.CONTAINERVR && POSTPONED_MSG != null) {
                        Log.w(TAG, "Resend bytes to iPad: " + POSTPONED_MSG);
                        writeQueue.add(POSTPONED_MSG);
                        POSTPONED_MSG = null;
                    }
                }
                else
                    WRITE_DESCRIPTOR_FAILED = true;
                continue;
            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chara, int status) {
            LAST_SENT_MSG = false;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chara, int status) {
            Log.w(TAG, "Bluetooth onCharacteristicRead status=" + status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Bluetooth onCharacteristicRead SUCCESS");
            }
            else {
                Log.w(TAG, "Bluetooth onCharacteristicRead NO SUCCESS");
            }

            byte[] value = chara.getValue();
            Log.w(TAG, "Bluetooth onCharacteristicRead value.length=" + value.length);
            String s = new String(value);
            Log.w(TAG, "Bluetooth Received: " + s);
        }

        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic chara) {
            synchronized(gatt) {
                // Any notification counts as a response and stops the response timeout.
                LAST_SENT_TIME = 0;
                int len;

                if(VR_SERVER_NOT_RESPONDING) {
                    LeptonVRDialog.dismissVRDialog();
                    VR_SERVER_NOT_RESPONDING = false;
                }

                packetsCount++;
                len = chara.getValue().length;
                String s = new String(chara.getValue());
                Log.w(TAG, "Bluetooth ***** onCharacteristicChanged " + s + " " + len + "bytes offset=" + offset);

                // An echo reply is a whole packet by itself and leaves the reassembly state
                // untouched.
                if(s.equals("echo")) {
                    ECHO_RECEIVED = Lepton.getTime();
                    return;
                }

                // The first packet of a message resets both echo times, so an incoming transfer is
                // never taken for a missing echo reply.
                if(offset == 0) {
                    Log.w(TAG, "Bluetooth ********* Transmission started");
                    ECHO_SENT = ECHO_RECEIVED = Lepton.getTime();
                    startTime = Lepton.getTime();
                }

                if(discarding || len > buffer.length - offset) {
                    // Message does not fit into the receive buffer: drop it up to its last packet
                    if(!discarding)
                        Log.e(TAG, "Bluetooth message exceeds " + buffer.length + " bytes and is discarded");
                    // Packets of 20 bytes keep discarding going; the next shorter packet ends the
                    // dropped message, is dropped itself and clears the flag, e.g. 20, 20, 7 bytes
                    // after overflow are all thrown away.
                    discarding = len >= 20;
                    offset = 0;
                    return;
                }
                if(len > 0) {
                    System.arraycopy(chara.getValue(), 0, buffer, offset, len);
                    offset += len;
                }
                if(len < 20) {
                    // A first byte of at most 4, as a signed byte, marks a binary object update
                    // outside container mode.
                    if(!Lepton.CONTAINERVR && buffer[0] <= 4) {
                        // Binary encoded message: command byte followed by the object index
                        LAST_MESSAGE_TIME = Lepton.getTime();
                        // The object index is a 16-bit big-endian value in bytes 1 and 2, counted
                        // from 1: bytes 0x01 0x2C give 300, element 299 of objectsVector.
                        int objIndex = ((buffer[1] & 0xff) << 8) | (buffer[2] & 0xff);
                        // With 10 objects, index 11 would be element 10, which does not exist yet,
                        // so the packet is kept under the key "11 command" until a copyObject
                        // creates the object.
                        if(objIndex >= Lepton.MODEL.objectsVector.size() + 1) {
                            // The object does not exist yet, keep the packet until it is copied
                            Log.e(TAG, "ERROR: objectsVector.size=" + Lepton.MODEL.objectsVector.size() + " objIndex=" + objIndex);
                            byte[] bytes = new byte[len];
                            System.arraycopy(buffer, 0, bytes, 0, len);
                            String key = objIndex + " " + (int) buffer[0];
                            if(postponedPackets == null)
                                postponedPackets = new Hashtable<String, byte[]>(128);
                            postponedPackets.put(key, bytes);
                            Log.w(TAG, "****************************************");
                            Log.w(TAG, "******* Packet " + key + " postponed *******");
                            Log.w(TAG, "****************************************");
                            // offset is reset on each exit path so the next packet starts a new
                            // message.
                            offset = 0;
                            return;
                        }
                        execBinaryEncoded(buffer, len);
                        offset = 0;
                    }
                    else {
                        // Tests the gzip header bytes 0x1F 0x8B followed by compression method 8;
                        // (byte)0xffffff8b is the byte 0x8B.
                        if(buffer[0] == 0x1f && buffer[1] == (byte)0xffffff8b && buffer[2] == 8) {
                            // GZIPPED data received
                            endTime = Lepton.getTime();
                            Log.w(TAG, "GZIPped data received. UNZIP ");

                            try {
                                // The output array is 4,000,000 bytes but the usable limit is
                                // min(4,000,000, 1,048,576) = 1,048,576, because the result is
                                // copied back into buffer.
                                byte[] gzipBuffer = new byte[4000000];
                                double ts = Lepton.getTime();
                                final int buffer_size = 10240;
                                ByteArrayInputStream bais = new ByteArrayInputStream(buffer,0, offset);
                                GZIPInputStream gzipInputstream;

                                gzipInputstream = new GZIPInputStream(bais);
                                // offset now counts unzipped bytes, so it ends as the length of
                                // the unpacked message.
                                offset = 0;
                                int read = 0;
                                while (read != -1) {
                                    // Reads at most 10,240 bytes at a time; with 1,040,000 bytes
                                    // already unpacked the room is min(10,240, 8,576) = 8,576.
                                    int room = Math.min(buffer_size, Math.min(gzipBuffer.length, buffer.length) - offset);
                                    if (room <= 0) {
                                        Log.e(TAG, "Unzipped data exceeds " + Math.min(gzipBuffer.length, buffer.length) + " bytes and is discarded");
                                        offset = 0;
                                        return;
                                    }
                                    try {
                                        read = gzipInputstream.read(gzipBuffer,offset,room);
                                        if(read != -1)
                                            offset += read;
                                    } catch (IOException e) {
                                        Log.e(TAG, e.getMessage());
                                        break;
                                    }
                                }
                                // The unzipped bytes replace the compressed ones, so the text
                                // handling below reads the unpacked message.
                                System.arraycopy(gzipBuffer, 0, buffer, 0, offset);
                                Log.w(TAG, "Unzipped " + offset  + " bytes. Time=" + (Lepton.getTime() - ts));
                                long checkSum = 0;
                                // The checksum is only logged, for comparison with the sender.
                                for(int ii = 0 ; ii < offset; ii++)
                                    checkSum += (gzipBuffer[ii] & 0xFF);
                                Log.w(TAG, "Unzipped " + offset + " bytes. Checksum=" + checkSum);
                            } catch (Exception e) {
                                // On other exceptions buffer and offset are processed as they
                                // stand.
                                Log.e(TAG, e.getMessage());
                            }
                        }
                        String s2 = new String(buffer, 0, offset);
                        int packets = offset / 20;
                        int last = offset % 20;
                        // A count of 1 means this message fit into one packet, so the transfer
                        // starts and ends here.
                        if(packetsCount == 1) {
                            startTime = Lepton.getTime();
                            Log.w(TAG, "Bluetooth ********* Transmission started");
                        }

                        if(!Lepton.CONTAINERVR) {
                            String command = s2;

                            // "*" stands for the object name of the previous command
                            int spaceIndex = command.indexOf(" ");
                            // The second space-separated token is the object name: "#P * 1 2 3"
                            // after a command naming obj becomes "#P obj 1 2 3" and then
                            // "setPosition obj 1 2 3"; String.replace substitutes every "*" in the
                            // command. A name that ends the command has no following space and is
                            // not read.
                            if (spaceIndex != -1) {
                                int objectNameLen = command.substring(spaceIndex + 1).indexOf(" ");
                                if (objectNameLen != -1) {
                                    String objectName = command.substring(spaceIndex + 1).substring(0, objectNameLen);
                                    if (objectName.equals("*"))
                                        s2 = command.replace("*", shrinkObjectName);
                                    else
                                        shrinkObjectName = objectName;
                                }
                            }

                            // Two-character prefixes are expanded to full command names; "#R"
                            // becomes lowercase "setproperty".
                            if(s2.startsWith("#A"))
                                s2 = "setAlpha" + s2.substring(2);
                            else if(s2.startsWith("#P"))
                                s2 = "setPosition"+ s2.substring(2);
                            else if(s2.startsWith("#O"))
                                s2 = "setOrientation"+ s2.substring(2);
                            else if(s2.startsWith("#S"))
                                s2 = "setScale"+ s2.substring(2);
                            else if(s2.startsWith("#C"))
                                s2 = "copyObject"+ s2.substring(2);
                            else if(s2.startsWith("#R"))
                                s2 = "setproperty"+ s2.substring(2);
                            else if(s2.startsWith("setVRCameraPosition")) {
                                Log.w(TAG, "Bluetooth ********* Transmission ended. " + packetsCount + " packets. Time=" + (Lepton.getTime() - startTime));
                            }
                        }

                        // Container mode handles echo, login and reload itself and forwards every
                        // other message text to the current WebSocket.
                        if(Lepton.CONTAINERVR) {

                            if(s2.equals("echo")) {
                                ECHO_RECEIVED = Lepton.getTime();
                                Log.e(TAG, "Echo received");
                                return;
                            }
                            else if (s2.startsWith("login")) {
                                // Check if remote party has sent "echo" suffix after login. This indicates that remote side is ready for sending pings to avoid forced reconnects
                                USE_ECHO = s2.endsWith("echo");
                                Log.w(TAG, "Echo is enabled");
                                sendToServer("Use JSON-based protocol", true, true);
                                if(CONNECTION_REQUEST_FROM != null) {
                                    // Tell the WebGL-based client that APK client is ready to receive data
                                    CONNECTION_REQUEST_FROM.send("true");
                                    CONNECTION_REQUEST_FROM = null;
                                }
                            } else if (s2.equals("reload")) {
                                // Load LAB for LeptonVR
                                sendToServer("lepton.requestLab", true, true);
                            } else {
                                double duration = endTime - startTime;
                                Log.w(TAG, "Bluetooth ********* Transmission ended. " + packetsCount + " packets. Time=" + duration + " Rate=" + ((int) (packetsCount * 20 / duration)) + " Bps");
                                packetsCount = 0;
                                // Without a current WebSocket the message is dropped after
                                // logging.
                                if (Lepton.currentWebSocket != null) {

                                    s2 = new String(buffer, 0, offset);
                                    Log.w(TAG, "Send to WebXR client:" + s2);
                                    Lepton.currentWebSocket.send(s2);
                                }
                            }
                            offset = 0;
                            return;
                        }
                        else {

                            // Reset before executing, so the commands run below cannot see a stale
                            // offset.
                            offset = 0;
                            if (s2.equals("login")) {
                                // Request Lepton MODEL if it is not loaded yet
                                if (Lepton.MODEL == null) {
                                    sendToServer("lepton.requestModel MD5 shrink", true, true);
                                    packetsCount = 0;
                                }
                            } else {
                                // Camera updates do not refresh LAST_MESSAGE_TIME, so a camera
                                // stream alone does not pause rendering or show the update dialog.
                                if(!s2.startsWith("setVRCamera")) {
                                    LAST_MESSAGE_TIME = Lepton.getTime();
                                }
                                UI.thisJSInterface.exec(s2, false);
                                // New objects have no name to deduplicate, so each one raises
                                // createdObjects; other commands count their object name once.
                                if(s2.startsWith("boxObject") || s2.startsWith("hotspot")) {
                                    // Increase
                                    createdObjects++;
                                    countAffectedObjects(null);
                                } else if (s2.startsWith("copyObject")) {
                                    // Increase
                                    createdObjects++;
                                    countAffectedObjects(null);
                                    if(postponedPackets != null) {
                                        // Runs any postponed commands 0 to 3 whose key matches
                                        // Lepton.MODEL.objectCount, then removes them so each runs
                                        // once.
                                        for(int i = 0; i <= 3; i ++) {
                                            String key = Lepton.MODEL.objectCount + " " + i;
                                            byte[] bytes = postponedPackets.get(key);
                                            if(bytes != null) {
                                                execBinaryEncoded(bytes, bytes.length);
                                                postponedPackets.remove(key);
                                                Log.w(TAG, "****************************************");
                                                Log.w(TAG, "******* Packet " + key + " executed  *******");
                                                Log.w(TAG, "****************************************");
                                            }
                                        }
                                    }
                                } else
                                    countAffectedObjects(shrinkObjectName);
                            }
                        }
                    }
                    // Packets of exactly 20 bytes fall through without further work, since the
                    // message is still incomplete.
                    return;
                }
            }
        }
    }

    private static void execBinaryEncoded(byte[] buffer, int len) {
        // Packet layout: command byte, 16-bit big-endian object index, one unused byte, then
        // little-endian floats from byte 4. Position takes 16 bytes and alpha 8, so each fits in
        // one short packet.
        int objIndex = ((buffer[1] & 0xff) << 8) | (buffer[2] & 0xff);
        // Checked again because postponed packets are replayed here from copyObject handling.
        if(objIndex >= Lepton.MODEL.objectsVector.size() + 1) {
            Log.e(TAG, "Still ERROR: objectsVector.size=" + Lepton.MODEL.objectsVector.size() + " objIndex=" + objIndex);
            return;
        }
        LeptonObject object = Lepton.MODEL.objectsVector.get(objIndex - 1);
        ByteBuffer ff = ByteBuffer.wrap(buffer);
        ff.order(ByteOrder.LITTLE_ENDIAN);
        // The float view starts at byte 0, so its first get() consumes the header word and the
        // floats after it line up with bytes 4, 8 and 12.
        FloatBuffer fb = ff.asFloatBuffer();
        // Skip the header word, the command is the first byte
        fb.get();
        byte header = buffer[0];

        if(object == null)
        {
            Log.e(TAG, "Object with index " + (objIndex - 1) + " not found");
            return;
        }
        // Commands 0 to 3 map to position, orientation, scale and alpha; any other command byte is
        // ignored.
        switch(header)
        {
            case 0:
                float x = fb.get();
                float y = fb.get();
                float z = fb.get();
                Log.w(TAG, "Bluetooth got setPosition " + (objIndex - 1) + " " + x + " " + y + " " + z);
                LeptonObject.setPosition(object.objID, x, y, z, objIndex - 1);
                return;
            case 1:
                x = fb.get();
                y = fb.get();
                z = fb.get();
                Log.w(TAG, "Bluetooth got setOrientation " + (objIndex - 1) + " " + x + " " + y + " " + z);
                LeptonObject.setOrientation(object.objID, x, y, z, objIndex - 1);
                return;
            case 2:
                x = fb.get();
                y = fb.get();
                z = fb.get();
                Log.w(TAG, "Bluetooth got setScale " + (objIndex - 1) + " " + x + " " + y + " " + z);
                LeptonObject.setScale(object.objID, x, y, z, objIndex - 1);
                return;
            case 3:
                x = fb.get();
                Log.w(TAG, "Bluetooth got setAlpha " + (objIndex - 1) + " " + x);
                LeptonObject.setAlpha(object.objID, x, objIndex - 1);
                return;
        }
    }

    /**
     * A null name stands for a newly created object and always refreshes the dialog; a name
     * refreshes it only the first time it is seen. Two created objects and three names show
     * "<message> 5 objects".
     */
    private static void countAffectedObjects(String shrinkObjectName) {
        if (shrinkObjectName == null || !affectedObjects.contains(shrinkObjectName)) {
            if (shrinkObjectName != null)
                affectedObjects.add(shrinkObjectName);
            if (LeptonVRDialog.dialog != null) {
                Bitmap bitmap = LeptonVRDialog.createBitmap(0, 0, 0, 0, 1, 0, LeptonVRDialog.message + " " + (affectedObjects.size() + createdObjects) + " objects", "Arial", LeptonVRDialog.fontSize);
                LeptonVRDialog.dialog.setVRImageBitmap(bitmap);
            }
        }
    }
    /**
     * Closes any previous GATT, rescans in container mode when no device is selected, then opens a
     * new LE connection to matchedDevice with balanced priority, a 2M PHY preference and a 64-byte
     * MTU request.
     */
    public static void reconnect() {
        // The callback is created once and reused, so its reassembly buffer survives reconnects.
        if(bluetoothCallback == null)
            bluetoothCallback = new Callback();
        // Services are discovered again on the new connection before anything is written
        DISCOVERED = false;

        // The closed GATT stays in the field until connectGatt replaces it below.
        if (bluetoothGatt != null) {
            Log.e(TAG, "***** BluetoothGatt disconnected!");
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }

        if (Lepton.CONTAINERVR) {
        // Try to rescan for the device
            if (matchedDevice == null) {
                // The remembered name is what the loop below searches for; the assignment to null
                // keeps startScan from clearing it.
                RESCAN_FOR_DEVICE = LAST_CONNECTED_DEVICE;
                matchedDevice = null;

                startScan();

                // Wait until the device is found by the scan
                while (matchedDevice == null) {
                    try {
                        Log.w(TAG, "Waiting for scan result");
                        Thread.sleep(1000);
                    }catch (Exception e) {
                        System.err.println("Exception: " + e);
                    }
                    for (int i = 0; i < matchedDevices.size(); i++) {
                        if (matchedDevices.elementAt(i).getName().equals(RESCAN_FOR_DEVICE)) {
                            matchedDevice = matchedDevices.elementAt(i);
                            stopScan();
                            break;
                        }
                    }
                }
                Log.w(TAG, "Matched device found, reconnect!");

            }
        }

        // Try to reconnect
        bluetoothGatt = matchedDevice.connectGatt(Lepton.activity, false, bluetoothCallback, BluetoothDevice.TRANSPORT_LE);
        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        bluetoothGatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
        bluetoothGatt.requestMtu(64);
        // Scanning is stopped once a connection is requested, which also nulls scanner so
        // onScanResult stops acting.
        stopScan();
        if(!Lepton.CONTAINERVR)
          LeptonVRDialog.dismissVRDialog();
        // Ends the rescan mode, so the next startScan clears matchedDevice again.
        RESCAN_FOR_DEVICE = null;
    }

    /**
     * Forgets the remembered device before the null check, so even without a connection the next
     * scan accepts any device; after it, sendBytesToServer returns false until reconnect() runs.
     */
    public static void disconnect() {
        Log.e(TAG, "***** Bluetooth.disconnect() called");
        LAST_CONNECTED_DEVICE = "";
        if(bluetoothGatt == null)
            return;

        Log.e(TAG, "***** Bluetooth disconnected!");
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        // Called after close(), still on the same GATT object.
        refreshDeviceCache(bluetoothGatt);
        bluetoothGatt = null;
    }

    /** Tells that no VR server was found, and offers to scan again three seconds later. */
    private static void showNoServers() {
        LeptonVRDialog.dismissVRDialog();
        LeptonVRDialog.createVRDialog(0, 0, 0, 1.0f, 0, 0, "No VR servers are available over Bluetooth", "Arial", 32);
        // WriteThread polls this time and replaces the dialog with the rescan menu once it passes.
        SHOW_RESCAN_MENU_ON_TIME = Lepton.getTime() + 3.0;
    }

    /**
     * Calls the GATT object's public "refresh" method through reflection; getMethod throws rather
     * than returning null when it is absent, and any exception is logged at debug level and
     * ignored.
     */
    private static void refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                refreshMethod.invoke(gatt);
                Log.e(TAG, "***** Bluetooth cache cleared");
            }
        }
        catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Starts service discovery on the current connection; bluetoothGatt must be non-null.
     */
    public static void test() {
        Log.w(TAG, "Bluetooth try to discover services");
        bluetoothGatt.discoverServices();
    }

    /**
     * Endless loop run on its own thread; each pass handles render pausing, scan timeouts,
     * discovery retries, echoes and at most one queued write, then sleeps PERIOD milliseconds.
     */
    static class WriteThread implements Runnable {
        /**
         * 30 ms per pass, so the failure thresholds of WRITE_TIMEOUT * 1000 / PERIOD = 33.3 and
         * 66.7 are crossed after 34 and 67 consecutive failures, about 1 s and 2 s.
         */
        private long PERIOD = 15 * 2;
        public void run() {
            Log.w(TAG, "Bluetooth write thread started");
            WRITE_THREAD_STARTED = true;
            while(true) {
                double currentTime = Lepton.getTime();

                if(!Lepton.CONTAINERVR)
                {
                    // While scene updates keep arriving within 0.2 s of each other rendering is
                    // paused; the first quiet 0.2 s resumes it and clears LAST_MESSAGE_TIME.
                    if (LAST_MESSAGE_TIME > 0) {
                        if (Lepton.getTime() - LAST_MESSAGE_TIME > 0.2) {
                            LeptonRenderer.resume();
                            LAST_MESSAGE_TIME = 0;
                            // Only the loading or updating dialog is dismissed, so error dialogs
                            // stay up.
                            if(LeptonVRDialog.getMessage().startsWith("Updating") || LeptonVRDialog.getMessage().startsWith("Loading"))
                                LeptonVRDialog.dismissVRDialog();
                            FIRST_UPDATE = false;
                        } else {
                            long updatePeriod = 10000000;
                            LeptonRenderer.pause(updatePeriod);
                            if(LeptonRenderer.VERSION_MISMATCH_ERROR)
                            {
                                LeptonVRDialog.createVRDialog(0, 0, 0, 1.0f, 0, 0, Lepton.LEPTONVR ? "App version mismatch. Please load the same app from Projects on both LeptonVR and LeptonQA" : "App version mismatch. Please connect both devices to WiFi and restart", "Arial", 32);
                            }
                            else if (LeptonVRDialog.dialog == null) {
                                String message = FIRST_UPDATE ? "Loading 3D scene ..." :"Updating 3D scene ...";
                                LeptonVRDialog.createVRDialog(0, 0, 0, 0, 1, 0, message, "Arial", 32);
                                // Counts restart with each new progress dialog, so
                                // countAffectedObjects reports one update burst.
                                affectedObjects.clear();
                                createdObjects = 0;
                            }
                        }
                    }
                    // onScanResult only runs when something is found, so an empty scan is timed
                    // out here instead.
                    if(scanner != null && matchedDevices.size() == 0 && Lepton.getTime() - SCANNING_START_TIME > SCANNING_TIMEOUT)
                    {
                        // The scan has found no server in time: stop it and offer to scan again
                        stopScan();
                        showNoServers();
                    }
                    if(Lepton.getTime() > SHOW_RESCAN_MENU_ON_TIME)
                    {
                        Bluetooth.rescanMenu();
                        SHOW_RESCAN_MENU_ON_TIME = Double.MAX_VALUE;
                    }
                }

                // While not ready, discovery is repeated every SERVICE_DISCOVERY_TIMEOUT and a
                // failed descriptor write is retried on every pass.
                if(!CONNECTED || !DISCOVERED) {
                    if (CONNECTED && !DISCOVERED && currentTime - SERVICE_DISCOVERY_STARTED_TIME > SERVICE_DISCOVERY_TIMEOUT) {
                        // Try again
                        Log.w(TAG, "Re-discover services on timeout");
                        SERVICE_DISCOVERY_STARTED_TIME = currentTime;
                        bluetoothGatt.discoverServices();
                    }
                    if (WRITE_DESCRIPTOR_FAILED) {
                        boolean OK = bluetoothGatt.writeDescriptor(descriptor);
                        Log.e(TAG, " writeDescriptor retried " + OK);
                        if(OK)
                            DISCOVERED = true;
                    }
                }

                // Echoes go out every ECHO_PERIOD only while the queue is empty. The check uses
                // the previous send time: replies last seen at 5 and echoes at 6, 8 and 10 give 8
                // - 5 = 3, no reconnect, but at 12 it gives 10 - 5 = 5 > 3 and reconnects.
                if(USE_ECHO && CONNECTED && DISCOVERED && (currentTime - ECHO_CHECKED > ECHO_PERIOD) && (writeQueue.size() == 0)) {
                    if(sendBytesToServer("echo".getBytes())) {
                        Log.w(TAG, "Echo turnaround time=" + (ECHO_RECEIVED - ECHO_SENT) );
                        // Nothing received for longer than the timeout before the previous echo was sent
                        if (ECHO_SENT - ECHO_RECEIVED > ECHO_TIMEOUT) {
                            Log.e(TAG, "Echo causes reconnect!!!!");
                            ECHO_RECEIVED = currentTime;   // the new connection gets its own timeout
                            reconnect();
                        }
                    }
                    else {
                        Log.e(TAG, "echo not sent");
                    }
                    // Both times advance whether or not the echo was sent, so a failing send does
                    // not retry on every pass.
                    ECHO_SENT = currentTime;
                    ECHO_CHECKED = currentTime;
                }
                // Only the head is tried, so messages leave in queue order; a failed head stays
                // and is retried on the next pass.
                if(CONNECTED && DISCOVERED && writeQueue.size() > 0) {
                    // The head is recorded before the attempt, so a failing head can be parked and
                    // later requeued.
                    byte[] bytes = POSTPONED_MSG = writeQueue.firstElement();
                    if (sendBytesToServer(bytes)) {
                        writeQueue.removeElementAt(0);
                        failureCount = 0;
                        POSTPONED_MSG = null;
                        Log.e(TAG, "************************************");
                        Log.e(TAG, "* Successfully sent: " + new String(bytes));
                        Log.e(TAG, "************************************");
                    } else {
                        Log.e(TAG, "************************************");
                        Log.e(TAG, "*     Not sent " + bytes.length + " bytes     *");
                        Log.e(TAG, "************************************");
                        failureCount ++;
                        // Outside container mode, after about 1 s of failures a lost-connection
                        // dialog appears, and after about 2 s with a model loaded the whole search
                        // restarts.
                        if(!Lepton.CONTAINERVR && AUTO_RECONNECT && failureCount > WRITE_TIMEOUT * 1000 / PERIOD) {
                            if (LeptonVRDialog.dialog == null) {
                                Log.e(TAG, "***** Timeout on send!");
                                LeptonVRDialog.createVRDialog(0, 0, 0, 1.0f, 0, 0, "Bluetooth connection lost", "Arial", 32);
                            }
                            if (LeptonVRDialog.dialog != null && Lepton.MODEL != null && failureCount > WRITE_TIMEOUT * 2 * 1000 / PERIOD)
                            {
                                search();
                            }
                        }
                        if(Lepton.CONTAINERVR) {

                            // In container mode the failing head is parked in POSTPONED_MSG and
                            // removed from the queue, and onServicesDiscovered requeues it once
                            // the new connection subscribes.
                            if(failureCount > WRITE_TIMEOUT * 1000 / PERIOD) {
                                POSTPONED_MSG = bytes;
                                writeQueue.removeElementAt(0);
                                Log.e(TAG, "Save POSTPONED_MSG=" + POSTPONED_MSG + " and call reconnect()");
                                reconnect();
                            }
                        }
                        // Logs the 1st, 11th, 21st and so on failure.
                        if(failureCount % 10 == 1)
                            Log.e(TAG, "***** failure count=" + failureCount);
                    }
                }
                else {
                    // lastClientModelView is set from sendToServer(); it is sent when nothing else is queued
                    if(lastClientModelView != null) {
                        // The result is ignored and the slot cleared either way, so a matrix whose
                        // write fails is lost until the next sendClientModelView call fills the
                        // slot.
                        sendBytesToServer(lastClientModelView);
                        lastClientModelView = null;
                    }
                }
                // The fixed sleep sets the pace of the whole loop and so of every threshold
                // counted in passes.
                try{Thread.sleep(PERIOD);} catch(Exception e){};
            }
        }
    }
}
