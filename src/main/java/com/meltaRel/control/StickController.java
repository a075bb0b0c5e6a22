/*
 * Holds four stick axes in 0..255 around CENTER 128, per-axis trims and a flag bitmask, and
 * streams them to the device. The setters clamp their input and raise hasChanges. A KeySender task
 * started by startSending polls every 100 ms and sends one keydown request carrying all values
 * whenever that flag is up. Throttle is sent untrimmed, and the flag value stays in every packet
 * until it is set again.
 */
package com.meltaRel.control;

import android.os.AsyncTask;
import android.os.Build;

import com.meltaRel.Beans.Constants;
import com.meltaRel.Beans.DroneDirection;
import com.meltaRel.util.AppUtils;

public class StickController {
    public static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 255;
    public static final int DEFAULT_PERCENT = 100;
    public static final int CENTER = 128;
    public static final double HALF = 0.5;

    public int yawValue = CENTER;
    public int throttleValue = CENTER;
    public int rollValue = CENTER;
    public int pitchValue = CENTER;
    public int flagValue = 0;
    public int yawTrim = 0;
    public int rollTrim = 0;
    public int pitchTrim = 0;
    KeySender sender;
    private int trimMin = -64;
    private int trimMax = 64;
    private volatile boolean hasChanges = false;

    public void centerLeftStick() {
        setLeftStick(CENTER, CENTER);
    }

    public void centerRightStick() {
        setRightStick(CENTER, CENTER);
    }

    /**
     * Replaces the whole mask with a single bit, e.g. index 3 gives 8. Java masks the shift count
     * to five bits, so index 33 gives 2.
     */
    public void setFlag(int flagIndex) {
        flagValue = 1 << flagIndex;

        hasChanges = true;
    }

    /**
     * The left stick carries yaw and throttle, each clamped to 0..255.
     */
    public void setLeftStick(int yaw, int throttle) {
        yawValue = AppUtils.clamp(yaw, MIN_VALUE, MAX_VALUE);
        throttleValue = AppUtils.clamp(throttle, MIN_VALUE, MAX_VALUE);

        hasChanges = true;
    }

    /**
     * The right stick carries roll and pitch, each clamped to 0..255.
     */
    public void setRightStick(int roll, int pitch) {
        rollValue = AppUtils.clamp(roll, MIN_VALUE, MAX_VALUE);
        this.pitchValue = AppUtils.clamp(pitch, MIN_VALUE, MAX_VALUE);

        hasChanges = true;
    }

    public void setYawTrim(int value) {
        // Trims are held in -64..64 and added to the axis at send time, and the sum is clamped to
        // 0..255, so e.g. roll 255 with trim 64 is sent as 255.
        if (value < trimMin) {
            value = trimMin;
        } else if (value > trimMax) {
            value = trimMax;
        }
        yawTrim = value;

        hasChanges = true;
    }

    public void setRollTrim(int value) {
        if (value < trimMin) {
            value = trimMin;
        } else if (value > trimMax) {
            value = trimMax;
        }
        rollTrim = value;

        hasChanges = true;
    }

    public void setPitchTrim(int value) {
        if (value < trimMin) {
            value = trimMin;
        } else if (value > trimMax) {
            value = trimMax;
        }
        pitchTrim = value;

        hasChanges = true;
    }

    /**
     * Each trim is clamped on its own, and each of the three calls raises hasChanges.
     */
    public void setTrims(int yaw, int roll, int pitch) {
        setYawTrim(yaw);
        setRollTrim(roll);
        setPitchTrim(pitch);
    }

    /**
     * Directions other than LEFT and RIGHT are ignored.
     */
    public void resetStick(DroneDirection droneDirection) {
        if (droneDirection == DroneDirection.LEFT) {
            centerLeftStick();
        } else if (droneDirection == DroneDirection.RIGHT) {
            centerRightStick();
        }
    }

    public void setStick(DroneDirection droneDirection, int value1, int value2) {
        if (droneDirection == DroneDirection.LEFT) {
            setLeftStick(value1, value2);
        } else if (droneDirection == DroneDirection.RIGHT) {
            setRightStick(value1, value2);
        }
    }

    public void setSending(boolean start) {
        if (start)
            startSending();
        else
            stopSending();
    }

    public void startSending() {
        // Each call creates a new sender; a running one is stopped first, so only one loop sends.
        stopSending();
        sender = new KeySender();
        // On Honeycomb and later the task goes to the thread pool executor, so its endless loop
        // does not block the serial AsyncTask executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            sender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        else
            sender.execute(new String[0]);
    }

    /**
     * Only signals the loop. It ends after its current pass, which may still send one request.
     */
    public void stopSending() {
        if (sender != null) {
            sender.setRunning(false);
        }
    }

    /**
     * Background loop that sends packets until running is cleared or the thread is interrupted.
     */
    class KeySender extends AsyncTask<String, Void, String> {

        private volatile boolean running = true;

        @Override
        protected String doInBackground(String... params) {
            while (running) {
                try {
                    // A packet is sent only after a change. The flag is cleared before the values
                    // are read, so a change made during the request is sent on the next pass.
                    if (hasChanges) {
                        hasChanges = false;
                        AppUtils.httpGet(
                                String.format(
                                        "http://" + Constants.DEVICE_IP + "/SkyEye/server.command?" +
                                                "command=keydown&value_ail=%d&value_ele=%d&value_thr=%d&value_rudd=%d&value_flag=%d",
                                        AppUtils.clamp(rollValue + rollTrim, MIN_VALUE, MAX_VALUE),
                                        AppUtils.clamp(pitchValue + pitchTrim, MIN_VALUE, MAX_VALUE),
                                        throttleValue,
                                        AppUtils.clamp(yawValue + yawTrim, MIN_VALUE, MAX_VALUE),
                                        flagValue
                                ));
                    }

                    Thread.sleep(100);

                } catch (InterruptedException e) {
                    // Interruption ends the loop and drops any pending change.
                    running = false;
                    hasChanges = false;
                }
            }
            return "done";
        }

        public void setRunning(boolean running) {

            this.running = running;
        }
    }
}
