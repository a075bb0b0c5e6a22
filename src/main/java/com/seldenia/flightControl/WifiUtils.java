/*
 * Checks the Wi-Fi link to the camera device. isValidWifiConnected reads the current connection,
 * stores its signal strength and link speed in static fields, and returns true only for SSIDs
 * matching a few fixed patterns. checkWifiEnv compares the stored strength with a threshold.
 * isConnectCameraUDP tests whether a UDP socket can be aimed at the device address.
 */
package com.seldenia.flightControl;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.meltaRel.Beans.Constants;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class WifiUtils
{
    //回讀wifi信號強度
    public static int WIFIRssi;

    //回讀wifi速率
    public static int WIFISpeed;

    public static boolean checkWifiEnv() {
        // WIFIRssi starts at 0, so until some code stores a reading this returns true (0 >= -80).
        return WIFIRssi >= -80;
    }

    public static boolean checkWifiEnv(int minRssi) {
        return WIFIRssi >= minRssi;
    }

    byte[] flight_command = new byte[] {(byte) 0x66, (byte) 0x80, (byte) 0x80, (byte) 0x7F, (byte)0x7F, (byte)0x01,
            (byte)0x01, (byte)0x99};

    public static boolean isConnectCameraUDP () {
        boolean connectable = false;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Connecting a UDP socket sends no packet, so success only means the address resolved
            // and the socket accepted it as a destination; it does not mean the device answered.
            socket.connect(InetAddress.getByName(Constants.DEVICE_IP) , NetUtils.UPD_LISENER_PORT /* port */);
            socket.close();
            connectable = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (socket != null) {
                socket.close();
            }
        }
        return connectable;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info.isConnected();
    }

    /**
     * 判断是否连接到有效的wifi
     */
    public static boolean isValidWifiConnected(Activity a, int rssi) {
        WifiManager mWifiManager = (WifiManager) a
                .getSystemService(Context.WIFI_SERVICE);
        //wifi未打开时直接返回false
        if (mWifiManager.isWifiEnabled()) {
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            if (mWifiInfo != null) {
                if (isWifiConnected(a)) {
                    Log.i("WIFI cc", "Rssi ==> " + mWifiInfo.getRssi() + " wifi speed ==> " + mWifiInfo.getLinkSpeed());
                    // The readings are stored before the SSID checks, so they are updated even
                    // when the network is then rejected.
                    WIFIRssi = mWifiInfo.getRssi();
                    WIFISpeed = mWifiInfo.getLinkSpeed();
                    int currentRssi = mWifiInfo.getRssi();
                    String mSSID = mWifiInfo.getSSID(); // Returned SSID may be surrounded by double quotes (").
                    mSSID = mSSID.replace("\"", "");
                    // For example, the SSID "N32905-A1" becomes ["N32905", "A1"] and passes when
                    // currentRssi is at least rssi. An SSID containing "Max driver-" passes at any
                    // signal strength.
                    String[] infos = mSSID.split("-");
                    if (infos[0].equalsIgnoreCase("N32903") && currentRssi >= rssi) {
                        return true;
                    }
                    if (infos[0].equalsIgnoreCase("N32905") && currentRssi >= rssi) {
                        return true;
                    }
                    if(mSSID.contains("Max driver-")){
                        return true;
                    }
                    if (mSSID.split("_")[0].equalsIgnoreCase("Glimpse") && currentRssi >= rssi){
                        return true;
                    }
                }
            } else {
                Log.w("wifi", "未获取wifi");
            }
        }
        return false;
    }

    /**
     * wifi已打开时开始扫描
     */
    public static void startWifiScan(Activity a, WifiManager mWifiManager) {
        // The activity argument is unused.
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.startScan();
        }
    }
}
