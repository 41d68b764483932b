/*
 * Finds VR servers on the local network by broadcasting a UDP echo and collecting replies, then
 * offers them in a VR menu and passes the chosen address to the UI script engine as a connect
 * call. The constructor starts run on a background thread. run listens until connectionSelected
 * closes the socket, then waits for the menu to close and for resetWaiting, showing a prompt after
 * a timeout. Static flags carry state between that thread and the static methods. When
 * CHECK_LOST_CONNECTION is set, run also sends periodic echoes and, if replies stop, restarts
 * discovery.
 */
package com.brivorio.android.lepton;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

public class VR_Client implements Runnable {
    private static String TAG = "Lepton";
    /**
     * Shared with connect and connectionSelected; closing it from connectionSelected makes the
     * blocking receive in run throw, which ends the listen loop.
     */
    private static DatagramSocket clientSocket;
    /**
     * Kept so connect can broadcast the same echo again while no server has answered.
     */
    private static DatagramPacket echoPacket;
    /**
     * Set by connectionSelected to stop the listen loop; run clears it after closing the socket,
     * so the next discovery pass listens again.
     */
    private static volatile boolean CLOSE_SOCKET = false;
    private static int UDP_PORT = 27471;
    /**
     * Each entry is a reply with everything after its last '/' removed; entries are unique, and
     * Vector synchronizes each call between threads.
     */
    public static Vector<String> VRServerIPAddress = new Vector<String>();
    /**
     * Snapshot of the server list taken when the menu is built; a menu choice is an index into
     * this array.
     */
    private static String menu[];
    public static volatile boolean VR_MENU_MODE=false;
    private static String selected;
    private static double startConnectionTime=0;
    private static volatile boolean WAITING_FOR_RESPONSE=false;
    /**
     * Compared against differences of Lepton.getTime values, in whatever unit that returns.
     */
    private static double WAIT_TIMEOUT=2;
    private static boolean CHECK_LOST_CONNECTION = false;
    private boolean CONNECTION_LOST = false;
    private double CONNECTION_LOST_TIMEOUT = 2;
    private long CONNECTION_LOST_PERIOD = 1000; // 1 second
    private static double lastEchoTime;
    private static double lastEchoReplyTime;

    /**
     * Clears earlier results and starts discovery on a new thread, then waits, so the broadcast
     * has had time to get replies before the constructor returns.
     */
    public VR_Client() {
        Log.w(TAG,"Create VR-Client object");
        VRServerIPAddress.clear();
        Thread thread = new Thread(this);
        thread.start();
        ContentManagerQS.waitms(1000);
    }

    public void run() {
        do {
            try {
                Log.w(TAG, "SEND TO UDP VR SERVER");
                // Create client socket
                clientSocket = new DatagramSocket(UDP_PORT);
                clientSocket.setBroadcast(true);
                // This will broadcast it to all hosts
                InetAddress hostAddress = InetAddress.getByName("255.255.255.255");

                // Send 'echo' to all hosts; a VR server replies if one exists
                byte[] receiveData = new byte[1024];
                byte[] sendData =  ("echo "+Lepton.CDN_FOR_VRSERVER).getBytes();

                // Broadcast
                echoPacket = new DatagramPacket(sendData, sendData.length,hostAddress, UDP_PORT);
                clientSocket.send(echoPacket);
                Log.w(TAG,"SENT TO UDP VR SERVER:echo");
                // Runs until CLOSE_SOCKET is set or receive throws, as it does once the socket is
                // closed.
                while (CLOSE_SOCKET == false) {
                    // Wait for VR server reply
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    try {
                        clientSocket.receive(receivePacket);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                        break;
                    }
                    // Get received string message and add it to the list
                    String receivedData = new String(receiveData, 0, receivePacket.getLength());
                    Log.w(TAG, "FROM UDP VR SERVER:" + receivedData);
                    // Skips echoes, including this client's own broadcast.
                    if (receivedData.startsWith("echo"))
                        continue;
                    String ip = receivedData.substring(0, receivedData.lastIndexOf("/") + 1);
                    if (!VRServerIPAddress.contains(ip)) {
                        Log.w(TAG, "ADD SERVER:"+ip);
                        VRServerIPAddress.add(ip);
                    }
                }
                clientSocket.close();
                CLOSE_SOCKET = false;
                Log.w(TAG, "***** UDP Socket closed");
                // VR_MENU_MODE is cleared by connectionSelected, so this waits until a server is
                // chosen.
                while (VR_MENU_MODE == true) {
                    Log.w(TAG, "Wating for menu to close");
                    Thread.sleep(100);
                }
                // Cleared from elsewhere through resetWaiting.
                WAITING_FOR_RESPONSE = true;
                while (WAITING_FOR_RESPONSE == true) {
                    Log.w(TAG, "Wating for VR server's response");
                    Thread.sleep(100);
                    // The deadline starts when connectionSelected ran; past WAIT_TIMEOUT the
                    // prompt is shown and the retry loop below takes over.
                    if ((Lepton.getTime() - startConnectionTime) > WAIT_TIMEOUT) {
                        LeptonVRDialog.createVRDialog(0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, "Press 3D View on computer to get started.", "Arial", 32);
                        break;
                    }
                }
                // Reached only if the wait above timed out; it re-sends the last choice every
                // second until resetWaiting clears the flag.
                while (WAITING_FOR_RESPONSE == true) {
                    Log.w(TAG, "Wating for apps's response");
                    Thread.sleep(1000);
                    connectionSelected(selected);
                }
                LeptonVRDialog.dismissVRDialog();

                if (CHECK_LOST_CONNECTION) {
                    CONNECTION_LOST = false;
                    lastEchoTime = Lepton.getTimeSeconds();
                    lastEchoReplyTime = lastEchoTime;
                    Log.e(TAG, "Start sending echo messages");
                    while (CONNECTION_LOST == false) {
                        sendEcho();
                        Log.e(TAG, "Sent echo message");
                        Thread.sleep(CONNECTION_LOST_PERIOD);
                        Log.e(TAG, "lastEchoTime=" + lastEchoTime + " lastEchoReplyTime=" + lastEchoReplyTime);
                        // A gap between the last echo sent and the last reply above
                        // CONNECTION_LOST_TIMEOUT counts as lost; for example, an echo at 10 with
                        // the last reply at 7 gives 3 > 2.
                        if ((lastEchoTime - lastEchoReplyTime) > CONNECTION_LOST_TIMEOUT) {
                            LeptonVRDialog.createVRDialog(0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, "Connection to VR server is lost.", "Arial", 32);
                            Thread.sleep(1000);
                            CONNECTION_LOST = true;
                            LeptonRenderer.unload3DModel();
                            VRServerIPAddress.clear();
                            // After unloading the model and clearing the list, connect shows the
                            // waiting dialog and keeps retrying; the outer loop then runs
                            // discovery again.
                            connect();
                        }
                    }
                }
            } catch (Exception ex)
            {
                // Any failure in a pass closes the socket; a new pass follows only when
                // CHECK_LOST_CONNECTION is set.
                System.err.println(ex);
                if (clientSocket != null) clientSocket.close();
            }
        } while (CHECK_LOST_CONNECTION);
    }

    /**
     * With no servers, shows a waiting dialog, re-sends the echo, and schedules itself again;
     * otherwise shows one menu item per server.
     */
    public static void connect()
    {
        Log.w(TAG,"VR_Client.connect called");
        if (VRServerIPAddress.size() == 0) {
            Log.e(TAG, "***** Waiting for VR server to respond");
            LeptonVRDialog.createVRDialog(0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, "Waiting for VR server to respond", "Arial", 32);
            if (clientSocket != null) {
                try {
                    Log.w(TAG, "SEND TO UDP VR SERVER:echo");
                    clientSocket.send(echoPacket);
                } catch (IOException ex) {
                    Log.e(TAG, "Exception " + ex.getMessage());
                }
            }
            // new Handler() binds to the calling thread's Looper, so the retry runs on that thread
            // 3000 ms later and repeats until a server is listed.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                                    public void run() {
                                        Log.w(TAG, "******* Initiate re-connect");
                                        connect();
                                    }
                                }, 3000);
        } else {
            menu = new String[VRServerIPAddress.size()];
            VRServerIPAddress.toArray(menu);

            String menuItems[] = new String[VRServerIPAddress.size()];

            for (int i = 0; i < VRServerIPAddress.size(); i++) {
                menuItems[i] = "Connect to " + menu[i].split("/")[0];
            }

            LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0.0f, 0.0f, 0.0f, menuItems, "Arial", 32);
            VR_MENU_MODE = true;
        }
    }

    /**
     * sensorID must be a decimal index into menu; anything else throws NumberFormatException or
     * ArrayIndexOutOfBoundsException.
     */
    public static void connectionSelected(String sensorID) {
        selected=sensorID;
        Log.w(TAG,"connectionSelected sensorID="+sensorID);
        String connectionURL=menu[Integer.parseInt(sensorID)];
        Log.w(TAG,"connectionSelected menuItem="+connectionURL);
        String [] strItem = connectionURL.split("/");
        if (strItem.length > 2) {
            if (strItem[2].equals("ios")) {
                ContentManagerQS.MODULE_DIR = null;
            }
        }
        // Passes everything from the first '/' on, for example "/a/ios/", escaped to fit inside
        // the single-quoted script argument.
        connectionURL="connect('"+escapeScriptString(connectionURL.substring(connectionURL.indexOf("/")))+"');";
        Log.w(TAG,connectionURL);
        UI.thisUI.execute(connectionURL,true);
        startConnectionTime=Lepton.getTime();
        // Unblocks the receive in run; CLOSE_SOCKET also stops the loop if no receive is pending,
        // and clearing VR_MENU_MODE releases run's menu wait.
        clientSocket.close();
        CLOSE_SOCKET=true;
        VR_MENU_MODE = false;
    }

    /**
     * Escapes a string so it stays one single-quoted literal: backslash and both quote kinds get a
     * backslash, so it's becomes it\'s.
     */
    private static String escapeScriptString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Ends both waiting loops in run and clears the connection deadline.
     */
    public static void resetWaiting()
    {
        WAITING_FOR_RESPONSE=false;
        startConnectionTime=0;
    }

    public static void requestSceneState()
    {
        Log.w(TAG,"lepton.sendToServer('lepton.requestSceneState')");
        UI.thisUI.execute("lepton.sendToServer('lepton.requestSceneState')", true);
    }

    public static void logout()
    {
    }

    /**
     * Records the send time that run compares with lastEchoReplyTime.
     */
    public static void sendEcho() {
        Log.w(TAG,"lepton.sendToServer('echo')");
        UI.thisUI.execute("lepton.sendToServer('echo')", true);
        lastEchoTime = Lepton.getTime();
    }

    /**
     * Records the reply time; replies that keep this within CONNECTION_LOST_TIMEOUT of
     * lastEchoTime keep the connection counted as live.
     */
    public static void echoReply() {
        lastEchoReplyTime = Lepton.getTime();
        Log.w(TAG, "Echo reply received");
    }
}
