/*
 * Wraps a bound, in-process flightControlServer so callers can discover host devices, pick one and
 * send it text or byte data. StartDeviceManager requests the bind. When onServiceConnected runs,
 * it stores the service, registers a listener that only logs incoming messages, and sets mBound.
 * The send and discovery calls do nothing while mBound is false, but getDevList and SelectHostDev
 * check only that the service reference exists. unbindService ends the bind and stops the service,
 * so a later StartDeviceManager starts over.
 */
package com.seldenia.flightControl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlightServiceManager {
    /**
     * Created lazily by getInstance; the public constructor can still make separate instances,
     * each with its own binding state.
     */
    private static FlightServiceManager instance = null;
    private flightControlServer mService;
    private boolean mBound = false;
    /** True from bindService until unbindService, whether or not the connection has come yet. */
    private boolean mBindRequested = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            flightControlServer.LocalBinder binder = (flightControlServer.LocalBinder) service;
            // The binder is cast to the service's own binder type, so the service must run in this
            // process; a binder of another type would throw ClassCastException here.
            mService = binder.getService();
            // The listener is registered before mBound becomes true, so no send call reaches the
            // service before it has a listener.
            OnInitDataReceivedApi();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }

    };

    private Context mContext = null;

    public FlightServiceManager(Context context)
    {
        mContext = context;
    }


    /**
     * Synchronized so that concurrent first calls build one instance. The context from the first
     * call is kept, and later context arguments are ignored.
     */
    public static synchronized FlightServiceManager getInstance(Context context)
    {
        if(null == instance)
        {
            instance = new FlightServiceManager(context);
        }
        return  instance;
    }

    public void StartDeviceManager()
    {
        // mBound stays false while a bind is pending, so a second call before onServiceConnected
        // issues another bindService with the same connection.
        if(!mBound)
        {
            Intent intent = new Intent(mContext, flightControlServer.class);
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mBindRequested = true;
            Log.w("manager", "manager flightControlServer.class");
        }
    }

    public void unbindService()
    {
        // Unbinds and stops the service, also while the bind is still pending or after the
        // service died; if either throws, the flags stay set.
        if(mBindRequested)
        {
            try{
                mContext.unbindService(mConnection);
                Intent intent = new Intent(mContext, flightControlServer.class);
                mContext.stopService(intent);

                mBound = false;
                mBindRequested = false;
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean IsConnectedService()
    {
        return mBound;
    }

    public void SendKeyRepeatMsg(byte[] data)
    {
        sendKeyEventToHostDevice(data);
    }

    private void OnInitDataReceivedApi()
    {
        mService.setDataReceiverListener(new flightControlServer.OnDataReceiverListener()
        {
            @Override
            public void OnDataReceiver(String msg)
            {
                Log.i("OnDataReceiver", "msg="+msg);
            }
        });

    }

    /**
     * Empty until the service has connected.
     */
    public List<String> getDevList()
    {
        return mService != null ? mService.getDiscoveredDevices() : new ArrayList<String>();
    }

    public void SendDataToHostDevice(String msg)
    {
        if(mBound)
        {
            mService.sendToHost(msg);
        }
    }

    public void sendKeyEventToHostDevice(byte[] key)
    {
        if(mBound)
        {
            mService.sendUdpData(key);
        }
    }

    /**
     * Ignored until the service has connected.
     */
    public void SelectHostDev(String name)
    {
        if(mService != null)
        {
            mService.setHostDeviceName(name);
        }
    }

    public String GetSelectedHostDevName()
    {
        return mBound ? mService.getHostDeviceName() : "No Device";
    }

    public void UpdateHostDevListInfo()
    {
        if(mBound)
        {
            mService.restartDiscovery();
        }
    }

    public void RescanHostDevListInfo()
    {
        if(mBound)
        {
            mService.clearAndDiscover();
        }
    }
}
