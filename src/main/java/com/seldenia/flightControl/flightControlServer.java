/*
 * Android service that finds host devices on the local network by UDP broadcast, records the ones
 * that answer, and sends text to a chosen host over TCP and raw bytes to a fixed device address
 * over UDP. onCreate creates a Wi-Fi multicast lock, opens the sending UDP socket, registers the
 * broadcast receiver and starts a listener thread. Replies fill the static label list and the
 * label-to-host map, which bound clients read through LocalBinder. Discovery broadcasts and sends
 * each run on a new thread. The Handler restarts the listener after failures and re-broadcasts
 * when a host stops answering TCP sends.
 */
package com.seldenia.flightControl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.meltaRel.Beans.Constants;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class flightControlServer extends Service {
	
	// 接收数据的回调接口
	public interface OnDataReceiverListener{
		void OnDataReceiver(String UDPString);
	}
	private OnDataReceiverListener dataListener = null;
	
	/**
	 * scheduleMessage puts these codes in both what and arg1. removeMessages matches on what, so a
	 * queued copy of the same code is dropped, and the handler switches on arg1.
	 */
	private static final int RESTART_RECEIVE_WHAT = 2;
	private static final int BROADCAST_ME_WHAT = 3;

	// Filled by the response threads while the UI reads them, so both are synchronized.
	private static Map<String, String> hostAddresses = Collections.synchronizedMap(new HashMap<String, String>());
	private static List<String> discoveredDevices = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Names whose last TCP send failed once; updatePendingDevice drops a name from discovery on
	 * its second failure in a row.
	 */
	private static List<String> pendingDevices = new ArrayList<String>();

	private static WifiManager.MulticastLock multicastLock;
	/**
	 * True while the listener loop runs; the handler checks it so a restart never starts a second
	 * listener.
	 */
	private static boolean receiving = false;
	/**
	 * sendToHost sends to this name; lookupHostIp gives null unless a reply produced a label equal
	 * to it, and then nothing is sent.
	 */
	private static String hostDeviceName = "No Device";

	/**
	 * One TCP connection kept open and shared by all SendSocketDataToHostDev threads.
	 */
	private static Socket hostSocket = null;
	private static OutputStream hostOutput = null;
	/**
	 * Bound to UPD_LISENER_PORT in onCreate and used here only to send, in SendUdpDataThread.
	 */
	private static DatagramSocket udpSocket = null;
	
	private IntentFilter networkFilter;
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionInfo = intent.getAction();
			   // 搜索设备
	        if (actionInfo.equals("FIND_HOST_DEVICE")) {
				new BroadcastMeThread().start();
			}
			// 在网络变化时，重新搜索设备
	        if (actionInfo.equals(ConnectivityManager.CONNECTIVITY_ACTION) && isNetworkConnected())
	        	restartDiscovery();
        	// 有消息需要转发到host端
	        if (actionInfo.equals(NetUtils.MSD_SEND_MSG_HOST_DEVICE)){
	        	String sendData = intent.getStringExtra("data");
	        	sendToHost(sendData);
	        }
		}
	};

	private class BroadcastMeThread extends Thread{
		@Override
		public void run() {
			try {
				broadcastDiscovery();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	private class MonitorHostRespondThread extends Thread{
		DatagramSocket receiveSocket;
		public void run () {
			// 监听host返回的请求
			try {
				// If binding fails, a retry is queued for 4 seconds and the first pass of the loop
				// throws, so the catch below ends this thread.
				receiveSocket = new DatagramSocket(NetUtils.UPD_LOCAL_PORT);
			}catch(SocketException e1){
				scheduleMessage(RESTART_RECEIVE_WHAT, 4000);
				e1.printStackTrace();
			}

			while (true) {
				try {
					// Wi-Fi drops broadcast packets unless a multicast lock is held, so the lock
					// spans the receive.
					multicastLock.acquire();
					receiving = true;
					// A new buffer on each pass means a responder thread never sees its packet
					// overwritten by the next receive.
					DatagramPacket recPacket = new DatagramPacket(new byte[1024], 1024);
					receiveSocket.receive(recPacket);
					new RespondRequestThread(recPacket).start();
					multicastLock.release();
				}catch (Exception e) {
					e.printStackTrace();
					// Any failure releases the lock, closes the socket and clears receiving so the
					// restart queued 4 seconds later passes the handler's check.
					if (multicastLock != null && multicastLock.isHeld())
						multicastLock.release();
					if (receiveSocket != null)
						receiveSocket.close();
					receiving = false;
					scheduleMessage(RESTART_RECEIVE_WHAT, 4000);
					// the socket is closed; a new thread is started by the scheduled restart
					return;
				}
			}
		}
	}
	public class RespondRequestThread extends Thread {
		private DatagramPacket packet;

		public RespondRequestThread(DatagramPacket packet) {
			this.packet = packet;
		}

		public void run() {
			try {
				// getData returns the whole 1024-byte buffer, zero bytes after the payload
				// included; trim removes them because it strips every char up to U+0020.
				String receivedMessage = new String(packet.getData()).trim();
				byte[] receivedBytes = packet.getData();
				for (int i = 0; i < receivedBytes.length; i++) {
					System.out.println(receivedBytes[i]);
				}
				// Only replies starting with HOST_DEVICE_NOTIFY count. A repeated label is not
				// added twice, but its map entry takes the newest address, and every such reply
				// sends MSD_DEV_DISCOVERY.
				if (receivedMessage.startsWith(NetUtils.HOST_DEVICE_NOTIFY)) {
					String label = buildDeviceLabel(receivedMessage, packet.getAddress().getHostName());
					Log.w("Service", "Discovery: " + label);
					hostAddresses.put(label, packet.getAddress().getHostName());
					if (!discoveredDevices.contains(label))
						discoveredDevices.add(label);
					NetUtils.SendBroadcastMsg(flightControlServer.this, NetUtils.MSD_DEV_DISCOVERY, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String buildDeviceLabel(String rawMessage, String hostname) {
		String label = "Box";
		String[] messageParts = rawMessage.split("\\$");
		String[] hostParts = hostname.split("\\.");

		if (messageParts.length > 1) {
			label = "AK-36";
		}
		if (hostParts.length > 1) {
			return "@" + hostParts[hostParts.length - 1] + "{" + label + "}";
		}
		return label + "@" + hostname;
	}

	/**
	 * Dropping any queued message with the same code first makes repeated failures collapse into
	 * one pending action; a zero delay sends at once.
	 */
	private void scheduleMessage(int what, long delayMillis) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = what;
		messageHandler.removeMessages(msg.what);
		if (delayMillis == 0L) {
			messageHandler.sendMessage(msg);
			return;
		}
		messageHandler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Opens a new TCP connection per send with a 5 second connect timeout and reports the result
	 * to updatePendingDevice.
	 */
	private class SendTCPDataToHostDev extends Thread {
		private String HostDevIp;
		private String HostDevName;
		private String data;

		public SendTCPDataToHostDev(String HostDevName, String data) {
			this.data = data;
			this.HostDevName = HostDevName;
		}

		public void run() {
			boolean sendData = false;
			BufferedOutputStream outputStream = null;
			Socket socket = null;
	        try {
	   	        socket = new Socket();
				HostDevIp = lookupHostIp(HostDevName);
				// This return still runs the finally block, closing the unconnected socket, but
				// skips updatePendingDevice.
				if (HostDevIp == null) {
					// unknown device: nothing sent, pending state left unchanged
					return;
				}
				socket.connect(new InetSocketAddress(HostDevIp, NetUtils.SOCKET_LISENER_PORT), 5000);
				outputStream = new BufferedOutputStream(socket.getOutputStream());
				outputStream.write(data.getBytes("UTF-8"));
				outputStream.flush();
				// Set only after flush succeeds; any IOException before it leaves it false and
				// counts as a failed send.
				sendData = true;
	         }catch (UnknownHostException e) {
	            Log.i("fightControl", " Network error");
	            e.printStackTrace();
		     }catch (IOException e) {
	            Log.i("fightControl", "Network error");
	            e.printStackTrace();
		     }finally{
		        if (outputStream != null){
		        	try {
		        		outputStream.close();
		        	}catch (IOException e) {
		        		e.printStackTrace();
		        	}
		        }
		        if (socket != null){
		        	try {
		        		socket.close();
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        	}
		        }
		    }
	    	updatePendingDevice(sendData, HostDevName);
	    }
	}

	/**
	 * Sends over the shared static socket without reporting to updatePendingDevice; null data or
	 * an unknown name sends nothing.
	 */
	private class SendSocketDataToHostDev extends Thread {
		private String HostDevIp;
		private String HostDevName;
		private String data;

		public SendSocketDataToHostDev(String HostDevName, String data) {
			this.data = data;
			this.HostDevName = HostDevName;
		}
		public void run() {
			try {
				byte[] bytes = null;
				HostDevIp = lookupHostIp(HostDevName);
				if (HostDevIp != null) {
					if (data != null) {
						// reuse the open connection only when it goes to the same host
						if ((flightControlServer.hostSocket != null) && !flightControlServer.hostSocket.isClosed()) {
							// Keeps the open socket only if its remote host name ends with the
							// looked-up address; otherwise it closes it and connects again.
							if (!hostSocket.getInetAddress().getHostName().endsWith(HostDevIp)){
								flightControlServer.hostSocket.close();
								flightControlServer.hostSocket = new Socket(HostDevIp, NetUtils.SOCKET_LISENER_PORT);
							}
						} else {
							flightControlServer.hostSocket = new Socket(HostDevIp, NetUtils.SOCKET_LISENER_PORT);
						}
						flightControlServer.hostOutput = flightControlServer.hostSocket.getOutputStream();
						bytes = data.getBytes("UTF-8");
						flightControlServer.hostOutput.write(bytes, 0, bytes.length);
						flightControlServer.hostOutput.flush();
					}
				}
			}catch (Exception e) {
				Log.i("fightControl", "Network error");
				e.printStackTrace();
				// Closing on failure makes the isClosed check open a new connection on the next
				// send.
				if (flightControlServer.hostSocket != null) {
					try {
						flightControlServer.hostSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	public void setDataReceiverListener(OnDataReceiverListener dataListener){
		this.dataListener = dataListener;
	}
	
	/**
	 * Created with no Looper argument, so it runs on the thread that builds the service, the main
	 * thread; worker threads post here to start new threads.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case RESTART_RECEIVE_WHAT:
				Log.i("fightControl", "MSG_RESTART_RECEIVE_THREAD");
				// With no connected network this returns without queueing another attempt.
				if (isNetworkConnected() && !receiving)
					new MonitorHostRespondThread().start();
				break;
			case BROADCAST_ME_WHAT:
				new BroadcastMeThread().start();
				break;
			}
		}
	};

	/**
	 * Two strikes: a first failure adds the name to pendingDevices, a success clears it, and a
	 * second failure in a row removes the name from pendingDevices and discoveredDevices and
	 * queues a discovery broadcast in 1 second. The hostAddresses entry stays, so later sends
	 * still resolve the name.
	 */
	private void updatePendingDevice(boolean sendOut, String HostDevName) {
		if (sendOut) {
			if (pendingDevices.contains(HostDevName)) {
				pendingDevices.remove(HostDevName);
			}
		} else {
			if (pendingDevices.contains(HostDevName)) {
				pendingDevices.remove(HostDevName);
				if (discoveredDevices.contains(HostDevName)) {
					Log.i("fightControl", HostDevName + "remove");
					discoveredDevices.remove(HostDevName);
				}
				Log.i("fightControl", HostDevName + "disappear");
				scheduleMessage(BROADCAST_ME_WHAT, 1000);
			} else {
				pendingDevices.add(HostDevName);
			}
		}
	}

	/**
	 * Returns null for any name not yet seen in a reply.
	 */
	private String lookupHostIp(String HostDevName) {
		String DevIP = null;
		if (!hostAddresses.isEmpty()) {
			if (hostAddresses.containsKey(HostDevName))
				DevIP = hostAddresses.get(HostDevName);
		}
		return DevIP;
	}

	/**
	 * Sends from a temporary socket on a free port to the limited broadcast address; replies reach
	 * the listener on UPD_LOCAL_PORT, not this socket, which is closed right after sending.
	 */
	private void broadcastDiscovery() throws Exception {
		DatagramSocket sendSocket = new DatagramSocket();
		try {
			byte[] requestData = NetUtils.MSG_FIND_HOST_DEVICE.getBytes();
			DatagramPacket sendPacket = new DatagramPacket(requestData, requestData.length,
					InetAddress.getByName("255.255.255.255"), NetUtils.UPD_LISENER_PORT);
			sendSocket.send(sendPacket);
		} finally {
			sendSocket.close();
		}
	}

    /**
     * True if any network of any type is connected, not only Wi-Fi.
     */
    private boolean isNetworkConnected(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
			if (networks != null) {
				for (int i = 0; i < networks.length; i++) {
					if (networks[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}
		return false;
	}

	public void restartDiscovery() {
		new BroadcastMeThread().start();
	}

	private void registerReceivers() {
		networkFilter = new IntentFilter();
		networkFilter.addAction("FIND_HOST_DEVICE");
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkFilter.addAction(NetUtils.MSD_SEND_MSG_HOST_DEVICE);
		registerReceiver(networkReceiver, networkFilter);
	}

	public void sendToHost(String data) {
		new SendSocketDataToHostDev(hostDeviceName, data).start();
	}

	public void sendUdpData(byte[] data){
		new SendUdpDataThread(data).start();
	}
	/**
	 * Sends to Constants.DEVICE_IP on the same port the discovery broadcast targets, from the
	 * socket bound to that port.
	 */
	class SendUdpDataThread extends Thread {
		private byte[] data;

		public SendUdpDataThread(byte[] data) {
			this.data = data;
		}

		public void run() {
			try {
				InetAddress deviceAddress = InetAddress.getByName(Constants.DEVICE_IP);
				DatagramPacket dp = new DatagramPacket(data, data.length, deviceAddress, NetUtils.UPD_LISENER_PORT);
				// No socket when onCreate could not open it; the packet is then dropped.
				if (udpSocket != null)
					udpSocket.send(dp);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears only the label list; hostAddresses keeps its old entries.
	 */
	public void clearAndDiscover() {
		if (!discoveredDevices.isEmpty())
			discoveredDevices.clear();
		new BroadcastMeThread().start();
	}

	public void setHostDeviceName(String name) {
		hostDeviceName = name;
	}

	/**
	 * Returns the live synchronized map, not a copy; per the Collections docs, callers must
	 * synchronize on it while iterating.
	 */
	public Map<String, String> getHostAddresses() {
		return hostAddresses;
	}

	public List<String> getDiscoveredDevices() {
		return discoveredDevices;
	}

	/**
	 * Lets clients bound in the same process call the service's methods directly.
	 */
	public class LocalBinder extends Binder {
		public flightControlServer getService() {
			return flightControlServer.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.w("flightControl", "onBind @ IBinder.....");
		return new LocalBinder();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// If this throws, udpSocket is not opened and multicastLock stays null.
			multicastLock = wifiManager.createMulticastLock("UDP_wifi");
			udpSocket  = new DatagramSocket(NetUtils.UPD_LISENER_PORT);
		} catch (Exception e) {
			Log.w("dgSocket初始化", "初始化失败");
			e.printStackTrace();
		}

		// The receiver and listener start even when the setup above failed.
		registerReceivers();
		new MonitorHostRespondThread().start();
		Log.w("fightControl", "onCreate finish........");
	}
	public String getHostDeviceName() {
		return hostDeviceName;
	}
}
