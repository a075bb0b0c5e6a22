/*
 * Runs the main flight screen for a drone reached over Wi-Fi: it shows and records the video
 * stream, takes snapshots, and turns joystick, curve and key input into an eight-byte control
 * packet. Input handlers on the UI thread write stick values and key flags into controlPacket and
 * set packetDirty, and SendFlightAsyncTask reads a copy every 50 ms, adds an XOR checksum and
 * hands it to FlightServiceManager. CheckDeviceIsWork polls Wi-Fi and stream health every few
 * seconds from onResume until onPause, starting or tearing down the stream receiver, updating
 * buttons, starting Wi-Fi scans and starting GPS updates. Background threads reach views only
 * through helpers that post to uiHandler, and clock and GPS work reaches the main thread through
 * messageHandler. The delayed setup in onCreate must run before the first checker pass, because
 * the checker and the timer use the location manager and labels it creates.
 */
package com.seldenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltaRel.Beans.Constants;
import com.meltaRel.Interface.RequestCallback;
import com.meltaRel.Interface.SDCardStatusCallback;
import com.meltaRel.confusion.MCamCommand;
import com.meltaRel.confusion.MDroneControl;
import com.meltaRel.confusion.MMjpegInputStream;
import com.meltaRel.confusion.MStreamReceiver;
import com.meltaRel.confusion.MUtils;
import com.seldenia.flightControl.FlightServiceManager;
import com.seldenia.flightControl.WifiUtils;
import com.seldenia.view.JoystickView;
import com.seldenia.view.MyHorizontalSeekBar;
import com.seldenia.view.MyLineView;
import com.seldenia.view.PreviewPanel;
import com.seldenia.view.VerticalSeekBar;
import com.seldenia.view.VideoDisplay;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Fields here are read and written by the UI thread, the two AsyncTask loops, the Timer thread and
 * the Wi-Fi broadcast receiver.
 */
public class UAVActivity extends BaseActivity {

    /**
     * Set in initLocation, which runs 100 ms after onCreate; isGpsEnabled, promptEnableGps and the
     * location listener all need it set first.
     */
    LocationManager locationManager;
    String timeText;
    Date currentDate;
    /**
     * Last coordinates shown in the labels, boxed so they stay null until a fix or a last known
     * location arrives.
     */
    Double latitude;
    Double longitude;
    /**
     * Seeded from the GPS provider's last known location in initLocation and refreshed when a
     * provider is enabled; startLocationUpdates shows it before live fixes come in.
     */
    Location lastLocation;
    Timer timer;
    Snackbar weakWifiSnackbar;
    WifiManager wifiManager;
    private VideoDisplay videoDisplay;
    private PreviewPanel videoPanel;
    private MCamCommand camCommand;
    private MDroneControl droneControl;
    private JoystickView leftJoystick;
    private JoystickView rightJoystick;
    private MyLineView lineView;
    private MyHorizontalSeekBar leftSeekBar;
    private MyHorizontalSeekBar rightSeekBar;
    private VerticalSeekBar verticalSeekBar;
    private ImageButton curveButton;
    private Button modelButton;
    private Button previewButton;
    private LinearLayout menuPanel;
    ImageButton recButton;
    ImageButton snapshotButton;
    ImageButton playbackButton;
    ImageButton reverseButton;
    ImageButton settingsButton;
    ImageButton droneButton;
    private DisplayMetrics displayMetrics;
    /**
     * Neutral stick value 128, written into bytes 1 to 4 at start; stored as a signed byte it
     * reads -128.
     */
    public static final int centerValue = 0x80;

    public boolean curveEnabled = false;
    public long lastBackPressTime = 0L;
    /**
     * Created with the activity on the main thread, so every Runnable posted here runs on the main
     * thread; the background loops use it for all view work.
     */
    private Handler uiHandler = new Handler();
    private MMjpegInputStream mjpegStream = null;
    /**
     * Tracks whether the menu panels are slid into view; onDrone uses it to fade the drone panel
     * in or leave it transparent.
     */
    boolean menuVisible = true;
    boolean droneVisible = false;
    boolean moreVisible = false;
    /**
     * Only the first onResume runs the fade-in and the 300 ms delayed checker start; later resumes
     * start the checker at once.
     */
    boolean firstResume = true;
    boolean videoInitialized = true;
    boolean recordBlinkOn = false;
    boolean autoConnect = true;
    int previewMode = 1; // 0 takes snapshots from the preview panel, otherwise from the stream receiver
    boolean pendingStart = false;
    /**
     * True between starting and stopping a local recording; it drives the blink task and disables
     * snapshot, playback, reverse and settings in updateButtons.
     */
    boolean recording = false;
    /**
     * Written by the device checker from WifiUtils on each pass and cleared in onPause; onRecord
     * and onSnapShot return at once while it is false.
     */
    boolean wifiConnected = false;
    private boolean started = false;
    /**
     * State codes used by CheckDeviceIsWork: connected means Wi-Fi is up but the stream must be
     * started, live means it is streaming, and disconnected means the stream is torn down.
     */
    int stateDisconnected = 1;
    int stateLive = 0;
    int stateConnected = 2;
    /**
     * Result of the last stream start, read from VideoDisplay.getStreamResult; the checker
     * compares it with the receiver's own liveness to pick a state.
     */
    boolean streamLive = false;
    public int speedLevel = 30; // 30, 60, or 100 — controls throttle scaling
    private MStreamReceiver streamReceiver;
    /**
     * The running packet sender, if any; onDrone starts one and stopFlightTask ends it.
     */
    private SendFlightAsyncTask flightTask;

    /**
     * Obtained and started in onCreate and unbound in onDestroy; SendFlightAsyncTask hands each
     * packet to it.
     */
    private FlightServiceManager flightManager;

    Sensor accelSensor;
    private SensorManager sensorManager;
    private float lastAccelX;
    private float lastAccelY;
    private float lastAccelZ;
    private TextView accDataText;
    /**
     * One checker per resume: onResume creates and starts a new one, and onPause stops and drops
     * it.
     */
    CheckDeviceIsWork deviceChecker;

    /**
     * Reset by setRecording on both start and stop; formatElapsedTime measures from it.
     */
    public long recordStartTime = 0L;
    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String gpsLogTag = "Gps";
    /**
     * Set when message 2 starts location updates and cleared in onPause; while it is false and GPS
     * is enabled, each checker pass sends message 2.
     */
    private boolean gpsStarted = false;
    /**
     * Cleared once message 3 has shown the GPS prompt.
     */
    private boolean gpsCheckPending = true;

    private TextView timeLabel;
    private TextView latitudeLabel;
    private TextView longitudeLabel;
    /**
     * Bytes 1 to 4 are the stick channels and start at centerValue. Byte 5 holds the key flags and
     * byte 6 the checksum. Bytes 0 and 7 are never written after this.
     */
    byte[] controlPacket = { 0x66, (byte) centerValue, (byte) centerValue, (byte) centerValue,
            (byte) centerValue, 1, 1, (byte) 0x99 };

    /**
     * Set by every joystick and key handler and read by the sender loop; this class never clears
     * it, so after the first input the packet is sent on every 50 ms pass.
     */
    private boolean packetDirty = false;
    /**
     * Toggled by onCut and passed to the video display with the screen size.
     */
    private boolean splitScreen = false;
    /**
     * Mirrors bit 4 of controlPacket[5]; onDroneButtonHead toggles both together.
     */
    private boolean headMode = false;
    private int reconnectCount = 0;
    private long lastScanTime = 0;

    /**
     * Only logs and defers to the superclass; Android calls it only for configuration changes the
     * activity declares it handles.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.w("onConfigurationChanged", "onConfigurationChanged....................0");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reposts itself every 500 ms while recording, switching the REC icon between visible and
     * invisible and showing elapsed time in both the status text and the timer view. Once
     * recording is false the next run hides both views and does not repost, which ends the chain.
     */
    Runnable recordBlinkTask = new Runnable() {
        public void run() {
            final View recIcon = findViewById(R.id.textViewRec);
            final TextView timeView = (TextView) findViewById(R.id.record_time);
            if (recording) {
                recIcon.setVisibility(recordBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeView.setVisibility(View.VISIBLE);
                recordBlinkOn = !recordBlinkOn;
                uiHandler.postDelayed(this, 500);
                setStatusText(formatElapsedTime());
                timeView.setText(formatElapsedTime());
            } else {
                recIcon.setVisibility(View.INVISIBLE);
                timeView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Registered by startLocationUpdates and removed in onPause; each fix updates the fields and
     * both labels, and a null location writes null into the labels.
     */
    LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                latitudeLabel.setText("Latitude:" + latitude);
                longitudeLabel.setText("Longitude:" + longitude);
            } else {
                latitudeLabel.setText("Latitude:null");
                longitudeLabel.setText("Longitude:null");
            }
        }

        public void onProviderDisabled(String provider) {
        }

        // Keeps the provider's last known fix so the next startLocationUpdates can show it at
        // once.
        public void onProviderEnabled(String provider) {
            lastLocation = locationManager.getLastKnownLocation(provider);
        }

        // Only logs the provider status; nothing else reacts to it.
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    Log.w(gpsLogTag, "当前GPS状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.w(gpsLogTag, "当前GPS状态为暂停服务状态");
                    break;
                case LocationProvider.AVAILABLE:
                    Log.w(gpsLogTag, "当前GPS状态为可见状态");
                    break;
            }
        }
    };

    /**
     * Logs GPS engine events; on satellite status it counts the satellites in the reported list,
     * stopping once the count passes getMaxSatellites(), and prints the count.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.w(gpsLogTag, "定位启动");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.w(gpsLogTag, "定位结束");
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.w(gpsLogTag, "第一次定位");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                    int count = 0;

                    while (iters.hasNext() && count <= maxSatellites) {
                        iters.next();
                        count++;
                    }
                    System.out.println("搜索到：" + count + "颗卫星");
            }
        }
    };

    /**
     * Bridges the Timer thread and the device checker to the main thread: what 1 refreshes the
     * clock label, 2 starts location updates and marks GPS as started, and 3 shows the enable-GPS
     * prompt. Any other what is ignored.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateTime();
                    break;
                case 2:
                    startLocationUpdates();
                    gpsStarted = true;
                    break;
                case 3:
                    promptEnableGps();
                    gpsCheckPending = false;
            }
        }
    };

    /**
     * Runs on the Timer thread every second from onCreate and only sends message 1, so the label
     * is set on the main thread.
     */
    TimerTask timeUpdateTask = new TimerTask() {
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            messageHandler.sendMessage(msg);
        }
    };

    /**
     * All three getters read the private wrj_preference file; here a missing key returns a fixed
     * default string.
     */
    public String getPrefString(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "wrj_preference", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "Gplipse");
    }

    /**
     * The value is stored as a string and parsed; a missing key reads as "0", and text that is not
     * an integer is printed and also yields 0, so 0 cannot tell missing, bad and real zero apart.
     */
    public int getPrefInt(String key) {
        int result = 0;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "wrj_preference", Context.MODE_PRIVATE);
        String resultString = sharedPreferences.getString(key, "0");
        try {
            result = Integer.parseInt(resultString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing key returns true, so record and snapshot saving stay on until a preference turns
     * them off.
     */
    public boolean getPrefBoolean(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "wrj_preference", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, true);
    }

    /**
     * Toggles local recording of the stream. It starts when a receiver exists, is not already
     * recording and the video view is shown, and stops when the receiver reports it is recording;
     * otherwise a toast says nothing was done. Without Wi-Fi, or with local_record_key false, it
     * returns before touching any button.
     */
    public void onRecord(View v) {
        if (!wifiConnected) {
            return;
        }
        if (!getPrefBoolean("local_record_key")) {
            return;
        }
        // These four buttons are disabled before the save folder check; after a start, or when the
        // folder is null, they stay disabled until updateButtons runs on a later checker pass and
        // sets them from the recording flag.
        setButtonEnabled(snapshotButton, false);
        setButtonEnabled(playbackButton, false);
        setButtonEnabled(reverseButton, false);
        setButtonEnabled(settingsButton, false);

        String saveString = MUtils.getLocalSaveFolder();
        if (saveString != null) {
            // The file name is the save folder, then video, then a day-time string, with no
            // extension added here.
            saveString += "video" + MUtils.getDayTimeString();
            if ((streamReceiver != null) && (!streamReceiver.isLocalRecording())
                    && (videoDisplay.isShown())) {
                // Recording runs at 15 frames per second and a bitrate of 1000000.
                streamReceiver.setReocrdFps(15.0D);
                streamReceiver.setReocrdBitrate(1000000);
                streamReceiver.startRecordLocal(saveString);
                recording = true;
                // setRecording restarts the elapsed-time base and the blink task, which shows the
                // REC icon and the timer.
                setRecording(recording);
                setButtonImage(R.id.button_rec, R.mipmap.menu_video_active);
                Toast.makeText(UAVActivity.this,
                        getResources().getString(R.string.start_recording), Toast.LENGTH_LONG)
                        .show();
            } else if ((streamReceiver != null) && (streamReceiver.isLocalRecording())) {
                streamReceiver.stopRecordLocal();
                recording = false;
                setRecording(recording);
                setButtonImage(R.id.button_rec, R.mipmap.menu_video_inactive);
                // After a stop the buttons are re-enabled at once rather than on the next checker
                // pass, and the status text goes back to connected or disconnected in place of the
                // timer.
                updateButtons();
                if (wifiConnected) {
                    setTextViewString(R.id.textViewStatus, R.string.connected);
                } else {
                    setTextViewString(R.id.textViewStatus, R.string.disconnect);
                }
                Toast.makeText(UAVActivity.this,
                        getResources().getString(R.string.save_result), Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(UAVActivity.this, "do nothing", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Disables all five menu buttons, then, if backup_pic_key is true, saves a JPEG 300 ms later,
     * taken from the preview panel's bitmap in preview mode 0 and from the stream receiver
     * otherwise.
     */
    public void onSnapShot(View v) {
        if (!wifiConnected) {
            return;
        }
        setButtonEnabled(recButton, false);
        setButtonEnabled(snapshotButton, false);
        setButtonEnabled(playbackButton, false);
        setButtonEnabled(reverseButton, false);
        setButtonEnabled(settingsButton, false);

        if (getPrefBoolean("backup_pic_key")) {
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    if (previewMode == 0) {
                        final String saveString = MUtils.getLocalSaveFolder();
                        if (saveString != null) {
                            // Names are the save folder, snapshot_, a day-time string and .jpg; a
                            // null save folder skips the save without a message.
                            final String fileName = saveString + "snapshot_" + MUtils.getDayTimeString() + ".jpg";
                            MUtils.saveBitmap(videoPanel.bitmap, fileName);
                        }
                    } else {
                        String saveString = MUtils.getLocalSaveFolder();
                        if (saveString != null) {
                            String fileName = saveString + "snapshot_" + MUtils.getDayTimeString() + ".jpg";
                            try {
                                if (streamReceiver != null) {
                                    streamReceiver.capturePhoto(fileName);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 300);
        }

        // This thread starts at once and both calls only post to uiHandler, so the done toast and
        // the re-enabled buttons normally come before the delayed save runs, and the toast shows
        // even when saving is off or throws.
        new Thread(new Runnable() {
            public void run() {
                showToastResource(R.string.snapshot_done);
                updateButtons();
            }
        }).start();
    }

    /**
     * Opens PlayActivity on top; this activity then pauses, which stops the device checker and the
     * stream until it resumes.
     */
    public void onPlayback(View v) {
        Intent intent = new Intent(UAVActivity.this, PlayActivity.class);
        startActivity(intent);
    }

    /**
     * Delegates to onReverseAsync on the shared MCamCommand instance obtained in onCreate.
     */
    public void onReverse(View v) {
        camCommand.onReverseAsync();
    }

    /**
     * Hides the video view before leaving; onPause then stops the display, and after resuming the
     * checker shows the view again once the stream comes up.
     */
    public void onSettings(View v) {
        Intent intent = new Intent(UAVActivity.this, SettingsActivity2.class);
        startActivity(intent);
        setViewVisible(R.id.mv, false);
    }

    public void goToHelpAc(View v) {
        Intent intent = new Intent(UAVActivity.this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * Toggles the curve overlay and its button icon. While the overlay is on, its listener writes
     * channels 1 and 2, and onDrone keeps the flight sender running when the drone panel is
     * hidden.
     */
    public void onQuxian(View v) {
        if (!curveEnabled) {
            curveButton.setImageResource(R.mipmap.quxian_red);
            lineView.setVisibility(View.VISIBLE);
            curveEnabled = true;
        } else {
            curveButton.setImageResource(R.mipmap.quxian);
            lineView.setVisibility(View.GONE);
            curveEnabled = false;
        }
    }

    /**
     * Shows or hides the drone panel and starts the 50 ms flight sender if none is running. Hiding
     * stops the sender only when both the curve overlay and the more panel are off, so input from
     * those keeps being sent.
     */
    public void onDrone(View v) {
        droneVisible = !droneVisible;
        setViewVisible(R.id.dronePanel, droneVisible);

        if (droneVisible) {
            droneButton.setImageResource(R.mipmap.on_icon);
            if (!isFlightTaskRunning()) {
                startFlightTask();
            }
            // The panel fades to full opacity only while the menu is shown; otherwise it is
            // visible but transparent.
            findViewById(R.id.dronePanel).animate().setDuration(300).alpha(menuVisible ? 1.0f : 0.0f);
        } else {
            droneButton.setImageResource(R.mipmap.off_icon);
            if (!curveEnabled && !moreVisible) {
                stopFlightTask();
            }
        }
    }

    /**
     * Only flips the more panel; its state also keeps the flight sender alive in onDrone.
     */
    public void onMore(View v) {
        moreVisible = !moreVisible;
        setViewVisible(R.id.more_panel, moreVisible);
    }

    /**
     * Cycles 30, 60, 100 and back to 30, updating the button icon; any other value would be left
     * unchanged, but only these three are ever assigned.
     */
    public void onChangeSpeed(View v) {
        if (speedLevel == 30) {
            speedLevel = 60;
            setButtonImage(R.id.button_speed, R.mipmap.speed_sixty);
        } else if (speedLevel == 60) {
            speedLevel = 100;
            setButtonImage(R.id.button_speed, R.mipmap.speed_full);
        } else if (speedLevel == 100) {
            speedLevel = 30;
            setButtonImage(R.id.button_speed, R.mipmap.speed_thirty);
        }
    }

    /**
     * Toggles split-screen display, passing the real screen size read again on each call. 100 ms
     * later the split overlay is shown and the menu panel hidden, or the other way round, and the
     * overlay is brought to the front.
     */
    public void onCut(View v) {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        if (splitScreen) {
            splitScreen = false;
            videoDisplay.setSplitScreen(splitScreen,
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels);
        } else {
            splitScreen = true;
            videoDisplay.setSplitScreen(splitScreen,
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels);
        }
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                setViewVisible(R.id.spilt_play, splitScreen);
                setViewVisible(R.id.menu_panel, !splitScreen);
                findViewById(R.id.spilt_play).bringToFront();
                findViewById(R.id.spilt_play).invalidate();
            }
        }, 100);
    }

    /**
     * Key presses are pulses: the flag bit is set at once and cleared 1 s later. The clear wipes
     * every bit but the head latch, so a different key pressed within that second is cut short by
     * this timer.
     */
    public void onDroneButtonReSet(View v) {
        setKeyFlag(7);
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                clearKeyFlag(7);
            }
        }, 1000);
    }

    public void onDroneButtonStart(View v) {
        setKeyFlag(0);
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                clearKeyFlag(0);
            }
        }, 1000);
    }

    /**
     * Pulses flag bit 2 for 1 s: byte 5 becomes 4, or 20 in head mode, and then 0, or 16.
     */
    public void onDroneButtonStop(View v) {
        setKeyFlag(2);
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                clearKeyFlag(2);
            }
        }, 1000);
    }

    /**
     * Latches bit 4 on or off instead of pulsing it. Setting it clears any other key bit still
     * held, and clearing flag 4 leaves byte 5 at 0.
     */
    public void onDroneButtonHead(View v) {
        if (!headMode) {
            setKeyFlag(4);
            headMode = true;
        } else {
            clearKeyFlag(4);
            headMode = false;
        }
    }

    /**
     * Pulses flag bit 3: byte 5 becomes 8, or 24 in head mode, for 1 s.
     */
    public void onDroneButton360(View v) {
        setKeyFlag(3);
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                clearKeyFlag(3);
            }
        }, 1000);
    }

    /**
     * Pulses flag bit 1: byte 5 becomes 2, or 18 in head mode, for 1 s.
     */
    public void onDroneButtonDown(View v) {
        setKeyFlag(1);
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                clearKeyFlag(1);
            }
        }, 1000);
    }

    public void setKeyFlag(int flagIndex) {
        // Writes one bit and clears the others but the head latch (bit 4), which stays on while
        // other keys are pressed. For example, index 7 gives (byte) 0x80 = -128, and index 0 gives
        // 1, or 17 in head mode.
        controlPacket[5] = (byte) ((1 << flagIndex) | (controlPacket[5] & (1 << 4)));
        packetDirty = true;
    }

    public void clearKeyFlag(int flagIndex) {
        // Byte 5 ends at 0 but for the head latch, which only clearing flag 4 removes.
        controlPacket[5] = (byte) (controlPacket[5] & (1 << 4) & ~(1 << flagIndex));
        packetDirty = true;
    }

    /**
     * Each plus or minus button moves its seek bar by 2 and clamps to 0..100; for example progress
     * 1 minus gives -1, clamped to 0, and 99 plus gives 101, clamped to 100.
     */
    public void onLeftMinus(View v) {
        int leftValue = leftSeekBar.getProgress() - 2;
        if (leftValue < 0) {
            leftValue = 0;
        }
        leftSeekBar.setProgress(leftValue);
    }

    public void onLeftPlus(View v) {
        int leftValue = leftSeekBar.getProgress() + 2;
        if (leftValue > 100) {
            leftValue = 100;
        }
        leftSeekBar.setProgress(leftValue);
    }

    public void onRightMinus(View v) {
        int rightValue = rightSeekBar.getProgress() - 2;
        if (rightValue < 0) {
            rightValue = 0;
        }
        rightSeekBar.setProgress(rightValue);
    }

    public void onRightPlus(View v) {
        int rightValue = rightSeekBar.getProgress() + 2;
        if (rightValue > 100) {
            rightValue = 100;
        }
        rightSeekBar.setProgress(rightValue);
    }

    /**
     * The vertical bar uses the same step of 2 and the same 0..100 clamp.
     */
    public void onRightYMinus(View v) {
        int yValue = verticalSeekBar.getProgress() - 2;
        if (yValue < 0) {
            yValue = 0;
        }
        verticalSeekBar.setProgress(yValue);
    }

    public void onRightYPlus(View v) {
        int yValue = verticalSeekBar.getProgress() + 2;
        if (yValue > 100) {
            yValue = 100;
        }
        verticalSeekBar.setProgress(yValue);
    }

    /**
     * Wires both joysticks to the stick channels of controlPacket: left X goes to byte 4 and left
     * Y to byte 3, right X to byte 1 and right Y to byte 2. onCreate runs it 100 ms after layout,
     * so joystick input only reaches the packet from then on.
     */
    private void initControls() {
        droneControl = new MDroneControl();

        leftJoystick = ((JoystickView) findViewById(R.id.leftJoystickView));
        rightJoystick = ((JoystickView) findViewById(R.id.rightJoystickView));
        leftSeekBar = ((MyHorizontalSeekBar) findViewById(R.id.leftSeekBar));
        rightSeekBar = ((MyHorizontalSeekBar) findViewById(R.id.rightSeekBar));
        verticalSeekBar = ((VerticalSeekBar) findViewById(R.id.verticalSeekBar));

        leftJoystick.setOnValueChangedListener(new JoystickView.OnValueChangedListener() {
            public void onValueChanged(int x, int y) {
                int leftValue = x;
                int forwardValue = y;

                // only the horizontal axis is scaled by the speed level
                if (speedLevel == 30) {
                    // Scaling keeps 128 at centre: 128 * 0.3 + 89.6 = 128 and 128 * 0.6 + 51.2 =
                    // 128, so the range shrinks around it. An input of 0 gives 89 at speed 30 and
                    // 51 at speed 60; at speed 100 values pass unchanged.
                    leftValue = (int) (leftValue * 0.3D + 89.6D);
                } else if (speedLevel == 60) {
                    leftValue = (int) (leftValue * 0.6D + 51.2D);
                }

                // 127 is moved to 128 so a value one step below centre reads as centre; for
                // example x = 125 at speed 30 gives 37.5 + 89.6 = 127.1, cast to 127, then 128.
                if (leftValue == 127) {
                    leftValue = 128;
                }
                if (forwardValue == 127) {
                    forwardValue = 128;
                }

                // The cast keeps the low eight bits, so 128 is stored as -128 and every value
                // above 127 becomes a negative byte.
                controlPacket[4] = (byte) leftValue;
                controlPacket[3] = (byte) forwardValue;
                packetDirty = true;
            }
        }, JoystickView.DEFAULT_LOOP_INTERVAL);

        rightJoystick.setOnValueChangedListener(new JoystickView.OnValueChangedListener() {
            public void onValueChanged(int turnValue, int upValue) {
                int ch4Value = turnValue;
                int ch1Value = upValue;

                // Both right axes are scaled like the left X axis, so 128 stays centre at every
                // speed.
                if (speedLevel == 30) {
                    ch4Value = (int) (ch4Value * 0.3D + 89.6D);
                    ch1Value = (int) (ch1Value * 0.3D + 89.6D);
                } else if (speedLevel == 60) {
                    ch4Value = (int) (ch4Value * 0.6D + 51.2D);
                    ch1Value = (int) (ch1Value * 0.6D + 51.2D);
                }

                if (ch4Value == 127) {
                    ch4Value = 128;
                }
                if (ch1Value == 127) {
                    ch1Value = 128;
                }

                controlPacket[1] = (byte) ch4Value;
                controlPacket[2] = (byte) ch1Value;
                packetDirty = true;
            }
        }, JoystickView.DEFAULT_LOOP_INTERVAL);

        leftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                int yaw = (progress - 50) * 128 / 100;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                int yawValue = (progress - 50) * 128 / 100;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                int vertValue = (progress - 50) * 128 / 100;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Returns a configuration for an open network with the given SSID, reusing the saved entry
     * whose SSID matches or building a new one. Saved SSIDs are compared with the name wrapped in
     * double quotes, so an ssid of abc is matched against "abc" with its quotes. All allowed
     * algorithm, cipher, key and protocol sets are cleared, only KeyMgmt.NONE is set, and the
     * result is not added or saved here.
     */
    public static WifiConfiguration findOrCreateWifiConfig(
            Context context, String ssid)
    {
        WifiManager wifiMgr = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = null;

        // A null WifiManager or a null list of configured networks leaves config null, so a new
        // configuration is built.
        List<WifiConfiguration> configs = (wifiMgr != null ? wifiMgr
                .getConfiguredNetworks() : null);
        if (configs != null) {
            for (WifiConfiguration existing : configs) {
                if ((existing != null) && (existing.SSID.equals('"' + ssid + '"'))) {
                    config = existing;
                    break;
                }
            }
        }
        if (config == null) {
            config = new WifiConfiguration();
        }
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = ('"' + ssid + '"');

        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        return config;
    }

    private WifiConfiguration findConfiguredNetwork(String ssid)
    {
        Iterator<WifiConfiguration> iterator = wifiManager.getConfiguredNetworks().iterator();
        WifiConfiguration configuration;
        while (iterator.hasNext())
        {
            configuration = iterator.next();
            if (configuration.SSID.equals("\"" + ssid + "\""))
            {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Only preview mode 0 uses the preview panel, so other modes have nothing to stop here.
     */
    private void stopVideoPreview() {
        if (previewMode == 0) {
            videoPanel.stopPreview();
        }
    }

    private void startStream()
    {
        try
        {
            streamReceiver = new MStreamReceiver();
            streamReceiver.setPreviewCacheCount(30);

            videoDisplay.setStreamReceiver(streamReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        rightJoystick.setBitmap(streamReceiver);
        leftJoystick.setBitmap(streamReceiver);
    }

    /**
     * Called from the device checker's background thread each time the link is judged weak; while
     * the snackbar is shown, further calls do nothing.
     */
    private void showWeakWifiSnackbar()
    {
        if (weakWifiSnackbar == null)
        {
            // The snackbar stays until it is dismissed. It is built once and reused.
            weakWifiSnackbar = Snackbar.make(findViewById(R.id.container), "Weak WiFi Signal ", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackbarCommandLayout = (Snackbar.SnackbarLayout)weakWifiSnackbar.getView();
            snackbarCommandLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // The int is an ARGB colour passed as is; the exit snackbar in onKeyDown uses the same
            // value.
            snackbarCommandLayout.setBackgroundColor(1765556033);
            weakWifiSnackbar.setActionTextColor(Color.RED);
            TextView textView = (TextView)snackbarCommandLayout.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            textView.setTextSize(20.0F);
        }
        if (!weakWifiSnackbar.isShown()) {
            weakWifiSnackbar.show();
        }
    }

    /**
     * Dismisses only when WifiUtils.checkWifiEnv() passes with its default argument, so a shown
     * snackbar stays up while that check fails.
     */
    private void dismissWeakWifiSnackbar()
    {
        if ((WifiUtils.checkWifiEnv()) &&
                (weakWifiSnackbar != null) && (weakWifiSnackbar.isShown())) {
            weakWifiSnackbar.dismiss();
        }
    }

    /**
     * Posts to the main thread, so any thread may call it. Hiding slides the menu panel up by
     * twice its height and the SD-card and status views down by twice theirs; showing returns all
     * four to their layout positions, each over 300 ms.
     */
    private void animateMenuPanels(final boolean show)
    {
        uiHandler.post(new Runnable()
        {
            public void run()
            {
                menuVisible = show;
                View sdcardIcon = findViewById(R.id.imageViewSdcard);
                View sdcardText = findViewById(R.id.textView_sdcard);
                View statusText = findViewById(R.id.textViewStatus);

                if (show)
                {
                    menuPanel.animate().setDuration(300L).translationY(0.0F);
                    sdcardIcon.animate().setDuration(300L).translationY(0.0F);
                    sdcardText.animate().setDuration(300L).translationY(0.0F);
                    statusText.animate().setDuration(300L).translationY(0.0F);
                }
                else
                {
                    menuPanel.animate().setDuration(300L).translationY(-menuPanel.getHeight() * 2);
                    sdcardIcon.animate().setDuration(300L).translationY(sdcardIcon.getHeight() * 2);
                    sdcardText.animate().setDuration(300L).translationY(sdcardText.getHeight() * 2);
                    statusText.animate().setDuration(300L).translationY(statusText.getHeight() * 2);
                }
            }
        });
    }

    /**
     * Probes the device with a TCP connect to Constants.DEVICE_IP and DEVICE_PORT and a 2000 ms
     * timeout, returning true only if the connect succeeds. Timeouts are logged and other I/O
     * errors printed, and all of these return false. It blocks for up to the timeout, and Android
     * refuses network calls on the main thread.
     */
    public static boolean isDroneReachable()
    {
        boolean isAvailable = false;
        try
        {
            InetSocketAddress socketAddress = new InetSocketAddress(Constants.DEVICE_IP, Constants.DEVICE_PORT);

            Socket socket = new Socket();
            int timeoutMs = 2000;
            socket.connect(socketAddress, timeoutMs);
            isAvailable = true;
            socket.close();
        }
        catch (SocketTimeoutException e0)
        {
            Log.w("testConnection", "Timeout");
        }
        catch (UnknownHostException e1)
        {
            e1.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * Builds a new stream receiver and attaches it to the video display. The device checker calls
     * it on the main thread on each pass that reaches the connected state, so a stream that does
     * not come up is retried every few seconds.
     */
    public void initVideo()
    {
        try
        {
            streamReceiver = new MStreamReceiver();

            videoDisplay.setStreamReceiver(streamReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops the panel preview, which only applies in mode 0, and hides the video view.
     */
    public void hidePreview()
    {
        stopVideoPreview();
        setViewVisible(R.id.mv, false);
    }

    public void checkStorage()
    {
        String result = MUtils.get("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?command=check_storage");
        String value = MUtils.parseRespValue(result, "value");
        if (value.equalsIgnoreCase("0")) {}
    }

    /**
     * Background loop that decides on each pass whether the link is connected but not streaming,
     * live, or disconnected, and acts on that through uiHandler. Passes are 3 s apart, or 6 s when
     * Wi-Fi is down, and the loop runs until stop() or an interrupt; a new instance starts on
     * every resume.
     */
    class CheckDeviceIsWork extends AsyncTask<String, Void, String> {
        boolean loop = true;
        boolean streamResult = true;

        CheckDeviceIsWork() {}

        protected String doInBackground(String... params) {
            while (this.loop) {
                try {
                    boolean isLive = false;
                    // Starts as connected; when Wi-Fi is up each of the four flag combinations
                    // below sets a state of its own.
                    int state = stateConnected;
                    if (streamReceiver != null) {
                        try {
                            isLive = streamReceiver.isStreamAlive();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The -100 argument goes to WifiUtils as is; onRecord, onSnapShot and
                    // updateButtons read the stored result.
                    wifiConnected = WifiUtils.isValidWifiConnected(UAVActivity.this, -100);
                    if (wifiConnected) {
                        // The two flags are the receiver's own report and the result remembered
                        // from the last start. Both down restarts the stream when the -77 Wi-Fi
                        // check and VideoDisplay allow it; any live receiver counts as live unless
                        // the default Wi-Fi check fails; and a remembered success with a dead
                        // receiver tears down.
                        if ((!isLive) && (!streamLive)) {
                            if (WifiUtils.checkWifiEnv(-77) && VideoDisplay.getCanReConnect()) {
                                state = stateConnected;
                                reconnectCount = 0;
                            } else {
                                showWeakWifiSnackbar();
                                state = stateDisconnected;
                            }
                        } else if ((isLive) && (streamLive)) {
                            state = stateLive;
                            if (!WifiUtils.checkWifiEnv()) {
                                showWeakWifiSnackbar();
                                state = stateDisconnected;
                            }
                        } else if ((isLive) && (!streamLive)) {
                            state = stateLive;
                            if (!WifiUtils.checkWifiEnv()) {
                                showWeakWifiSnackbar();
                                state = stateDisconnected;
                            }
                        } else if ((!isLive) && (streamLive)) {
                            state = stateDisconnected;
                        }
                        // Runs after every branch, so a snackbar shown on this pass stays only
                        // while the default Wi-Fi check fails.
                        dismissWeakWifiSnackbar();

                        Log.w("async",
                                "state=" + state + "\nisLive=" + isLive + "\ncurrentLive=" + streamLive + "\ncheckWifiEnv=" + WifiUtils
                                        .checkWifiEnv());
                        // In the connected state a new receiver is built and the remembered result
                        // updated; the video view replaces the status text only when the stream
                        // came up and nothing is recording.
                        if (state == stateConnected) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    UAVActivity.this.initVideo();
                                    streamLive = VideoDisplay.getStreamResult();

                                    if ((!recording) && (streamLive)) {
                                        setViewVisible(R.id.mv, true);
                                        UAVActivity.this.setViewVisible(R.id.textViewStatus, false);
                                    }
                                }
                            });
                        } else if (state != stateLive && state == stateDisconnected) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    videoDisplay.stopDisplay();
                                    streamReceiver = null;
                                    streamLive = false;
                                }
                            });
                        }
                    } else {
                        // Without Wi-Fi the stream is torn down and the status shows disconnected
                        // on every pass, then a scan may be started.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                videoDisplay.stopDisplay();
                                streamReceiver = null;
                                streamLive = false;
                            }
                        });
                        setTextViewString(R.id.textViewStatus, R.string.disconnect);
                        setViewVisible(R.id.textViewStatus, true);
                        setViewVisible(R.id.mv, false);

                        Log.w("async", "state=" + state + "\nisLive=" + isLive + "\ncurrentLive=" + streamLive + "\ncheckWifiEnv=" + WifiUtils
                                .checkWifiEnv());

                        Log.i("cccccccccccc", " canScanWIF ==> " + canScan);

                        // This extra 3 s wait, together with the one at the end of the pass, puts
                        // disconnected passes about 6 s apart.
                        Thread.sleep(3000L);
                        long curTime = System.currentTimeMillis();
                        // Scanning is allowed again once more than 60 s have passed since the last
                        // reconnect attempt, which always holds before the first attempt because
                        // lastConnectAttempt starts at 0. The flag is cleared before each scan, so
                        // no new scan starts until the receiver or this window sets it again.
                        if (curTime - lastConnectAttempt > 60000L)
                        {
                            canScan = true;
                        }
                        if (canScan)
                        {
                            canScan = false;

                            WifiUtils.startWifiScan(UAVActivity.this, wifiManager);
                        }
                    }
                    updateButtons();

                    // Location updates start on the main thread through message 2 when they are
                    // not running and the GPS provider is enabled, which also restarts them after
                    // onPause removed them.
                    if ((!gpsStarted) &&
                            (isGpsEnabled())) {
                        Message msg = new Message();
                        msg.what = 2;
                        messageHandler.sendMessage(msg);
                    }
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    this.loop = false;
                    e.printStackTrace();
                }
            }
            return "done";
        }

        public void stop() {
            this.loop = false;
        }
    }

    /**
     * Gate for Wi-Fi scans, shared by the checker loop and the receiver: cleared when a scan
     * starts, and set again on a failed reconnect, an empty result list, or 60 s after
     * lastConnectAttempt.
     */
    boolean canScan = true;
    /**
     * Time in milliseconds of the last reconnect attempt made from scan results.
     */
    long lastConnectAttempt = 0L;

    /**
     * RequestCallback that only logs success and failure.
     */
    class LoggingRequestCallback implements RequestCallback
    {
        LoggingRequestCallback() {}

        public void onRequestSucced()
        {
            Log.w("CallBack1", "Succeed--------------");
        }

        public void onRequestFailed()
        {
            Log.w("CallBack1", "Failed---------------");
        }
    }

    /**
     * RequestCallback that ignores both outcomes.
     */
    class IgnoringRequestCallback implements RequestCallback {
        IgnoringRequestCallback() {}

        public void onRequestSucced() {}

        public void onRequestFailed() {}
    }

    /**
     * Reports SD card presence with a toast; the sizes passed on success are not shown.
     */
    class ToastSDCardStatusCallback implements SDCardStatusCallback {
        ToastSDCardStatusCallback() {}

        public void onSdcardvailable(long freeSize, long totalSize) {
            showToastResource(R.string.has_sdcard);
        }

        public void onNoSdcard() {
            showToastResource(R.string.no_sdcard);
        }
    }

    /**
     * Reads locationManager, so it needs initLocation to have run; the device checker calls it
     * from its background thread.
     */
    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Does nothing when the GPS provider is on. Otherwise it shows a toast and a dialog that
     * cannot be cancelled by tapping outside; its positive button opens the system location
     * settings with request code 15, and its neutral button only closes it.
     */
    public void promptEnableGps() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(UAVActivity.this, "请打开GPS", Toast.LENGTH_SHORT).show();
            AlertDialog.Builder builder = new AlertDialog.Builder(UAVActivity.this);
            builder.setMessage("请打开GPS");
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent enableGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(enableGpsIntent, 15);
                }
            });
            builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Shows the stored last fix at once, then asks for the best enabled provider with fine
     * accuracy, no cost and medium power, and registers locationListener with a minimum interval
     * of 1000 ms and a minimum distance of 1 m.
     */
    public void startLocationUpdates() {
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
            latitudeLabel.setText("Latitude:" + latitude);
            longitudeLabel.setText("Longitude:" + longitude);
        } else {
            latitudeLabel.setText("Latitude:null");
            longitudeLabel.setText("Longitude:null");
        }

        Criteria gpsCriteria = new Criteria();
        gpsCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        gpsCriteria.setAltitudeRequired(false);
        gpsCriteria.setBearingRequired(false);
        gpsCriteria.setCostAllowed(false);
        gpsCriteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        String providerName = locationManager.getBestProvider(gpsCriteria, true);

        locationManager.requestLocationUpdates(providerName, 1000L, 1.0F, locationListener);
    }

    /**
     * Must run on the main thread before the first clock tick and the first checker pass, since
     * updateTime and isGpsEnabled use what it sets; onCreate runs it 100 ms after layout.
     */
    public void initLocation() {
        locationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        timeLabel = ((TextView) findViewById(R.id.txt_time));
        latitudeLabel = ((TextView) findViewById(R.id.txt_lat));
        longitudeLabel = ((TextView) findViewById(R.id.txt_lng));
    }

    /**
     * Called once a second through message 1 and writes the formatted current time into the clock
     * label.
     */
    public void updateTime() {
        currentDate = new Date(System.currentTimeMillis());
        timeText = timeFormat.format(currentDate);

        timeLabel.setText("Time:" + timeText);
    }

    /**
     * Asks for confirmation in a custom dialog; OK opens ConnectWifiActivity and finishes this
     * one, and cancel only closes the dialog.
     */
    public void onBack(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(UAVActivity.this);
        final View rootView = inflater.inflate(R.layout.view_dialog, null);
        Button okButton = (Button) rootView.findViewById(R.id.ok);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel);
        final AlertDialog dialog;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Intent intent = new Intent(UAVActivity.this, ConnectWifiActivity.class);
                startActivity(intent);
                finish();
            }
        });
        dialog = builder.setView(rootView).create();
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sender loop started by onDrone: every 50 ms it sends a checksummed copy of controlPacket
     * once any input has marked it dirty. Any exception, including a failed send, ends the loop,
     * after which getLoop reports false and the next onDrone starts a fresh task.
     */
    class SendFlightAsyncTask extends AsyncTask<String, Void, String> {
        private boolean loop = true;

        public SendFlightAsyncTask() {}

        protected String doInBackground(String... params) {
            while (loop) {
                try {
                    if (packetDirty) {
                        // A copy is sent, so input on the UI thread cannot change it after the
                        // checksum; byte 6 carries the XOR checksum of bytes 1 to 5
                        byte[] packet = controlPacket.clone();
                        // For the starting packet, 0x80 ^ 0x80 ^ 0x80 ^ 0x80 ^ 0x01 = 0x01, the
                        // same 1 that byte 6 holds before the first send.
                        packet[6] = (byte) ((packet[1] ^ packet[2] ^ packet[3] ^ packet[4] ^ packet[5]) & 0xFF);

                        flightManager.SendKeyRepeatMsg(packet);
                    }
                    // The 50 ms sleep sets the rate at about 20 packets a second.
                    Thread.sleep(50L);
                } catch (Exception e) {
                    this.loop = false;
                    e.printStackTrace();
                }
            }
            return "done";
        }

        public boolean getLoop() {
            return loop;
        }

        public void setLoop(boolean loop) {
            this.loop = loop;
        }
    }

    /**
     * A simpler checker loop: every 3 s it reads Wi-Fi, builds a receiver and shows the video only
     * on the pass where Wi-Fi goes from down to up, and tears the stream down on every pass
     * without Wi-Fi.
     */
    class CheckDeviceOnConnect extends AsyncTask<String, Void, String> {
        boolean loop = true;
        boolean streamResult = true;

        CheckDeviceOnConnect() {}

        protected String doInBackground(String... params) {
            while (this.loop) {
                try {
                    boolean currentConnected = wifiConnected;
                    wifiConnected = WifiUtils.isValidWifiConnected(UAVActivity.this, -100);

                    if (streamReceiver != null) {
                        try {
                            streamReceiver.isStreamAlive();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (wifiConnected) {
                        if (!currentConnected) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    UAVActivity.this.initVideo();
                                }
                            });
                            Log.w("CheckDeviceOperation_", "initVideo_0221_wasConnected=" + currentConnected);

                            setViewVisible(R.id.mv, true);
                            setTextViewString(R.id.textViewStatus, R.string.connected);
                        }
                    } else {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                videoDisplay.stopDisplay();
                                streamReceiver = null;
                            }
                        });
                        setTextViewString(R.id.textViewStatus, R.string.disconnect);
                        setViewVisible(R.id.mv, false);
                    }
                    updateButtons();

                    if ((!gpsStarted) &&
                            (isGpsEnabled())) {
                        Message msg = new Message();
                        msg.what = 2;
                        messageHandler.sendMessage(msg);
                    }
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    this.loop = false;
                    e.printStackTrace();
                    Log.w("Check 异常", "循环结束");
                }
            }
            return "done";
        }

        public void stop() {
            this.loop = false;
        }
    }

    /**
     * Posts a short toast with the resource text and the extra text on a second line, so any
     * thread may call it.
     */
    void showToastWithText(final int resId, final String text) {
        uiHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(UAVActivity.this, getResources().getString(resId) + "\n" + text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Listens for scan results and six other Wi-Fi and connectivity broadcasts; only scan results
     * are acted on, and the rest are logged. Registered in onCreate and unregistered in onDestroy.
     */
    private void registerWifiReceiver() {
        final IntentFilter filter = new IntentFilter();

        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(this.wifiReceiver, filter);
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Takes the first result whose SSID contains one of four fixed fragments and asks
            // WifiManager to reconnect on the main thread, recording the attempt time; a false
            // return allows scanning again. reconnect() takes no network argument.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> wifiLists = wifiManager.getScanResults();
                Log.i("cccccccccccccccc", "scan wifi success");
                ScanResult scanResult = null;
                for (int i = 0; i < wifiLists.size(); i++) {
                    scanResult = wifiLists.get(i);
                    Log.i("cccccccccccccccc", "scanResult.SSID ==> " + scanResult.SSID);
                    if ((scanResult.SSID.contains("Max driver-")) || (scanResult.SSID.contains("Glimpse")) || (scanResult.SSID.contains("N32905")) || (scanResult.SSID.contains("N32903"))) {
                        Log.i("cccccccccccccccc", " connect scanResult.SSID ==> " + scanResult.SSID);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                lastConnectAttempt = System.currentTimeMillis();
                                if (!wifiManager.reconnect())
                                {
                                    canScan = true;
                                    Log.i("cccccccccccccccc", " connect failed scanResult.SSID ==> ");
                                }
                                else
                                {
                                    Log.i("cccccccccccccccc", " connect success scanResult.SSID ==> ");
                                }
                            }
                        });
                        break;
                    }
                }
                // scanResult stays null only when the list is empty, so only that case allows
                // scanning again here; a non-empty list with no match leaves canScan false until
                // the checker's 60 s window reopens it.
                if (scanResult == null)
                {
                    Log.i("cccccccccccccccc", " 无可连接WiFi");
                    canScan = true;
                }
            }
            else if (WifiManager.RSSI_CHANGED_ACTION.equals(action))
            {
                Log.i("cccccccccccc", "RSSI_CHANGED_ACTION   信号强度变化");
            }
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
            {
                Log.i("cccccccccccc", "NETWORK_STATE_CHANGED_ACTION   网络状态变化");
            }
            else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
            {
                Log.i("cccccccccccc", "WIFI_STATE_CHANGED_ACTION   wifi状态，是否连上，密码");
            }
            else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action))
            {
                Log.i("cccccccccccc", "SUPPLICANT_STATE_CHANGED_ACTION   是不是正在获得IP地址");
            }
            else if ("android.net.wifi.NETWORK_IDS_CHANGED".equals(action))
            {
                Log.i("cccccccccccc", "NETWORK_IDS_CHANGED_ACTION");
            }
            else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Log.i("cccccccccccc", "CONNECTIVITY_ACTION   连上与否");
            }
        }
    };

    /**
     * The pool executor lets this endless loop run beside the device checker, which also loops on
     * the pool; on the default serial executor one task would wait for the other to finish. Before
     * Honeycomb execute is used.
     */
    public void startFlightTask() {
        flightTask = new SendFlightAsyncTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            flightTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            flightTask.execute(new String[0]);
        }
    }

    /**
     * Only clears the loop flag; the task stops after its current 50 ms sleep, while
     * isFlightTaskRunning reads false at once.
     */
    public void stopFlightTask() {
        if (flightTask != null) {
            flightTask.setLoop(false);
        }
    }

    /**
     * False when no task has been started or the last one was stopped or ended on an exception.
     */
    public boolean isFlightTaskRunning() {
        return flightTask != null ? flightTask.getLoop() : false;
    }

    public void printByteTest() {
        Byte[] start = {102, -128, -128, Byte.MAX_VALUE, Byte.MAX_VALUE, 1, 1, -103};
        byte[] start2 = {0x66, (byte) 0x80, (byte) 0x80, (byte) 0x7F, (byte) 0x7F, 1, 1, (byte) 0x99};

        start2[1] = -14;
        int a = start2[1] & 0xff;
        System.out.println("start2[1]=" + start2[1] + "\na=" + a);
    }

    /**
     * Sets the text on the main thread for any view id; changes to the status view are also logged
     * so the connection flow can be followed.
     */
    void setTextViewString(final int resId, final int stringId)
    {
        uiHandler.post(new Runnable()
        {
            public void run()
            {
                ((TextView) findViewById(resId)).setText(stringId);
            }
        });
        if (resId == R.id.textViewStatus)
        {
            Log.e(" ", "R.id.textViewStatus ==>  text ==> " + getResources().getString(stringId));
        }
    }

    void showToastResource(final int stringId)
    {
        uiHandler.post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(UAVActivity.this, getResources().getString(stringId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Used by the blink task to show the elapsed recording time in the status view.
     */
    void setStatusText(final String text)
    {
        uiHandler.post(new Runnable()
        {
            public void run()
            {
                ((TextView) findViewById(R.id.textViewStatus)).setText(text);
            }
        });
    }

    /**
     * Posts the change, so visibility switches a moment after the call returns, and calls take
     * effect in the order they were made.
     */
    void setViewVisible(final int viewIdVisibility, final boolean visible)
    {
        uiHandler.post(new Runnable()
        {
            public void run()
            {
                // Hidden views are INVISIBLE, so they still take up layout space.
                findViewById(viewIdVisibility).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Posts the change, so the device checker and the snapshot thread can call it.
     */
    void setButtonEnabled(final ImageButton button, final boolean buttonEnableState)
    {
        uiHandler.post(new Runnable()
        {
            public void run()
            {
                button.setEnabled(buttonEnableState);
            }
        });
    }

    /**
     * Called both on start and on stop; each call resets the start time and restarts the blink
     * chain, whose next run either keeps blinking or hides the indicators.
     */
    public void setRecording(final boolean state)
    {
        recording = state;
        recordStartTime = System.currentTimeMillis();

        // Removing pending runs first keeps a single blink chain, so repeated calls do not make it
        // blink faster.
        uiHandler.removeCallbacks(recordBlinkTask);
        uiHandler.postDelayed(recordBlinkTask, 500L);
    }

    void setButtonImage(final int buttonId, final int drawableId)
    {
        uiHandler.post(new Runnable()
        {
            public void run()
            {
                ((ImageButton) findViewById(buttonId)).setImageResource(drawableId);
            }
        });
    }

    /**
     * Splits the elapsed time into hours, minutes and seconds: 3,723,000 ms gives 1 h, 62 - 60 = 2
     * min and 3723 - 3720 = 3 s, shown as 01:02:03. Hours do not wrap, so 90,000,000 ms shows
     * 25:00:00.
     */
    String formatElapsedTime()
    {
        long elapsed = System.currentTimeMillis() - recordStartTime;
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(elapsed), TimeUnit.MILLISECONDS.toMinutes(elapsed) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsed)), TimeUnit.MILLISECONDS.toSeconds(elapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsed)));
    }

    /**
     * Record needs Wi-Fi and a live stream; snapshot and reverse need Wi-Fi and no recording;
     * playback and settings need no recording; the drone button is always enabled.
     */
    void updateButtons()
    {
        setButtonEnabled(recButton, (wifiConnected) && (streamLive));
        setButtonEnabled(snapshotButton, (wifiConnected) && (!recording));
        setButtonEnabled(playbackButton, !recording);
        setButtonEnabled(reverseButton, (wifiConnected) && (!recording));
        setButtonEnabled(settingsButton, !recording);
        setButtonEnabled(droneButton, true);
    }

    /**
     * Keeps the screen on in full-screen mode, sets the device port to 80, gets the camera command
     * instance, registers the Wi-Fi receiver and starts the flight service. The curve overlay's
     * listener is installed here, and controls, location and the clock are set up 100 ms later.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_uav);

        Log.w("onCreate", "onCreate....................0");

        // isDroneReachable and other code that uses Constants connects to this port.
        Constants.setDevicePort(80);
        this.camCommand = MCamCommand.getInstance();
        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(this.displayMetrics);
        this.wifiManager = ((WifiManager) getSystemService(Context.WIFI_SERVICE));
        registerWifiReceiver();

        this.videoDisplay = ((VideoDisplay) findViewById(R.id.mv));
        // The display is sized to the real screen including system bars, as read by
        // getRealMetrics.
        this.videoDisplay.setDisplaySize(this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);

        this.lineView = ((MyLineView) findViewById(R.id.myLineView));

        this.lineView.setOnMyLineListener(new MyLineView.OnMyLineListener() {
            public void onValueChanged(float ch3, float ch4) {
                // Each axis maps by band to a stick byte: negative values step to 96, 64, 32 and 0
                // at -20, -35 and -45, positive values step to -96, -64, -32 and -1 (unsigned 160,
                // 192, 224, 255), and 99999 sets the centre, 128. For example ch3 = -30 gives 64
                // and ch3 = 40 gives -32; exactly 0 matches no band and leaves the byte as it was.
                if ((ch3 < 0.0F) && (ch3 >= -20.0F)) {
                    controlPacket[1] = 96;
                } else if ((ch3 < -20.0F) && (ch3 >= -35.0F)) {
                    controlPacket[1] = 64;
                } else if ((ch3 < -35.0F) && (ch3 >= -45.0F)) {
                    controlPacket[1] = 32;
                } else if (ch3 < -45.0F) {
                    controlPacket[1] = 0;
                } else if ((ch3 > 0.0F) && (ch3 <= 20.0F)) {
                    controlPacket[1] = -96;
                } else if ((ch3 > 20.0F) && (ch3 <= 35.0F)) {
                    controlPacket[1] = -64;
                } else if ((ch3 > 35.0F) && (ch3 <= 45.0F)) {
                    controlPacket[1] = -32;
                } else if ((ch3 > 45.0F) && (ch3 != 99999.0F)) {
                    controlPacket[1] = -1;
                } else if (ch3 == 99999.0F) {
                    controlPacket[1] = Byte.MIN_VALUE;
                }

                // ch4 uses the same bands and writes byte 2.
                if ((ch4 < 0.0F) && (ch4 >= -20.0F)) {
                    controlPacket[2] = 96;
                } else if ((ch4 < -20.0F) && (ch4 >= -35.0F)) {
                    controlPacket[2] = 64;
                } else if ((ch4 < -35.0F) && (ch4 >= -45.0F)) {
                    controlPacket[2] = 32;
                } else if (ch4 < -45.0F) {
                    controlPacket[2] = 0;
                } else if ((ch4 > 0.0F) && (ch4 <= 20.0F)) {
                    controlPacket[2] = -96;
                } else if ((ch4 > 20.0F) && (ch4 <= 35.0F)) {
                    controlPacket[2] = -64;
                } else if ((ch4 > 35.0F) && (ch4 <= 45.0F)) {
                    controlPacket[2] = -32;
                } else if ((ch4 > 45.0F) && (ch4 != 99999.0F)) {
                    controlPacket[2] = -1;
                } else if (ch4 == 99999.0F) {
                    controlPacket[2] = Byte.MIN_VALUE;
                }
            }
        });
        this.curveButton = ((ImageButton) findViewById(R.id.button_quxian));
        this.modelButton = ((Button) findViewById(R.id.model));
        this.previewButton = ((Button) findViewById(R.id.preview));

        this.recButton = ((ImageButton) findViewById(R.id.button_rec));
        this.snapshotButton = ((ImageButton) findViewById(R.id.button_snapshot));
        this.playbackButton = ((ImageButton) findViewById(R.id.button_playback));
        this.reverseButton = ((ImageButton) findViewById(R.id.button_reverse));
        this.settingsButton = ((ImageButton) findViewById(R.id.button_settings));
        this.droneButton = ((ImageButton) findViewById(R.id.button_drone));

        this.accDataText = ((TextView) findViewById(R.id.acc_data));
        this.menuPanel = ((LinearLayout) findViewById(R.id.menu_panel));
        // A failure to start the flight service is only printed, and the activity carries on.
        try
        {
            this.flightManager = FlightServiceManager.getInstance(this);
            this.flightManager.StartDeviceManager();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs after layout; its 100 ms delay ends before the 300 ms delay that starts the first
        // checker in onResume, so the location manager and labels exist before the checker uses
        // them. The Timer fires its first tick at once and then every second.
        uiHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                UAVActivity.this.initControls();
                UAVActivity.this.initLocation();
                timer = new Timer();
                timer.schedule(timeUpdateTask, 0L, 1000L);
            }
        }, 100L);

    }

    protected void onStart() {
        Log.w("onStart", "onStart....................0");
        super.onStart();
    }

    protected void onStop() {
        Log.w("onStop", "onStop....................0");
        super.onStop();
    }

    protected void onRestart() {
        Log.w("onRestart", "onRestart....................0");
        super.onRestart();
    }

    /**
     * Starts a new device checker on every resume. On the first one the menu, SD-card and status
     * views start transparent and fade in over 1 s, beginning 300 ms later together with the
     * checker.
     */
    protected void onResume() {
        Log.w("onResume", "onResume....................0");
        super.onResume();
        if (firstResume)
        {
            final View sdcardIcon = findViewById(R.id.imageViewSdcard);
            final View sdcardText = findViewById(R.id.textView_sdcard);
            final View statusText = findViewById(R.id.textViewStatus);

            menuPanel.setAlpha(0.0F);
            // The fade of these three views is skipped when any of them is not found; the menu
            // panel is always faded.
            if ((sdcardIcon != null) && (sdcardText != null) && (statusText != null))
            {
                sdcardIcon.setAlpha(0.0F);
                sdcardText.setAlpha(0.0F);
                statusText.setAlpha(0.0F);
            }
            uiHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    menuPanel.animate().setDuration(1000L).alpha(1.0F);
                    if ((sdcardIcon != null) && (sdcardText != null) && (statusText != null))
                    {
                        sdcardIcon.animate().setDuration(1000L).alpha(1.0F);
                        sdcardText.animate().setDuration(1000L).alpha(1.0F);
                        statusText.animate().setDuration(1000L).alpha(1.0F);
                    }
                    deviceChecker = new CheckDeviceIsWork();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        deviceChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    } else {
                        deviceChecker.execute(new String[0]);
                    }
                }
            }, 300L);
            firstResume = false;
        }
        else
        {
            deviceChecker = new CheckDeviceIsWork();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                deviceChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                deviceChecker.execute(new String[0]);
            }
        }
    }

    /**
     * Tears down the stream, slides the menus back into view, stops the checker and marks Wi-Fi as
     * down, so the next resume starts from a disconnected state.
     */
    protected void onPause() {
        Log.w("pause", "onPause....................0");
        super.onPause();

        videoDisplay.stopDisplay();
        streamReceiver = null;
        streamLive = false;

        animateMenuPanels(true);

        if (deviceChecker != null) {
            deviceChecker.stop();
            deviceChecker = null;
        }
        wifiConnected = false;
        // Location updates stop here; the checker starts them again after the next resume.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        gpsStarted = false;
    }

    protected void onDestroy() {
        Log.w("onDestroy", "onDestroy....................0");
        super.onDestroy();
        // Stops the flight packets and saves a local recording still running, then unbinds from
        // the flight service and unregisters the receiver registered in onCreate.
        stopFlightTask();
        if (recording) {
            new MStreamReceiver().stopRecordLocal();
            recording = false;
        }
        this.flightManager.unbindService();
        unregisterReceiver(this.wifiReceiver);
    }

    public boolean onKeyDown(int key, KeyEvent event) {
        boolean result = false;
        // A second BACK press within 2 s finishes the activity and exits the process. Otherwise a
        // short snackbar asks the user to press again.
        if (key == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - this.lastBackPressTime > 2000L) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.container), getResources().getString(R.string.exit_mm), Snackbar.LENGTH_SHORT);

                snackbar.getView().setBackgroundColor(1765556033);
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.show();
                this.lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
        } else {
            result = super.onKeyDown(key, event);
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.w("onNewIntent", "onNewIntent....................0");
        super.onNewIntent(intent);
    }
}
