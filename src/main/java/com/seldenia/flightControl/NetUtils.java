/*
 * Holds the action names and port numbers shared by the flight-control classes, plus helpers that
 * send Android broadcasts and look up a local address. The port fields are static but not final,
 * so any class can change them for the whole process.
 */
package com.seldenia.flightControl;

import android.content.Context;
import android.content.Intent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetUtils
{
    public static final String ACTION_SEND_MSG_TO_CLIENT_DEV = "ACTION_SEND_MSG_TO_CLIENT_DEV";
    public static final String ACTION_SEND_MSG_TO_PLAYER = "ACTION_SEND_MSG_TO_PLAYER";

    public static int UPD_LISENER_PORT = 8003;
    public static int UPD_LOCAL_PORT = 61557 ;
    // TCP连接端口
    public static  int TCP_LISENER_PORT = 7720;
    //socket连接端口
    public static int SOCKET_LISENER_PORT = 80;

    public static final String MSD_SEND_MSG_HOST_DEVICE = "MSD_SEND_MSG_HOST_DEVICE";
    public static final String HOST_DEVICE_NOTIFY = "HOST_DEVICE_NOTIFY";


    public static final String MSG_FIND_HOST_DEVICE = "MSG_FIND_HOST_DEVICE";
    public static final String MSD_DEV_DISCOVERY = "MSD_DEV_DISCOVERY";
    public static final String MSD_DEV_DISCONNECT = "MSD_DEV_DISCONNECT";

    /**
     * 广播的数据
     */
    public static void BroadcastMsg(Context context, String msg)
    {
        Intent intent = new Intent(MSD_SEND_MSG_HOST_DEVICE);
        // Receivers always get a "data" extra here, since a null msg is replaced by "NoMessage";
        // SendBroadcastMsg leaves the extra out when msg is null.
        intent.putExtra("data", null == msg ? "NoMessage" : msg);
        context.sendBroadcast(intent);
    }

    public static void SendBroadcastMsg(Context context, String action, String msg)
    {
        Intent intent = new Intent(action);
        if(null != msg)
            intent.putExtra("data", msg);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the first non-loopback address found, taking interfaces and their addresses in the
     * order the platform lists them, so the text may be IPv4 or IPv6. Returns null when there is
     * no such address or when listing the interfaces throws SocketException.
     */
    public static String getLocalIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {

        }
        return null;
    }
}
