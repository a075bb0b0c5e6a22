/*
 * Robolectric tests for the flight screen UAVActivity: video, Wi-Fi status, recording, snapshots,
 * drone control packets, curve replay, split screen, trims, menu, back key, clock and GPS. launch
 * sets up the camera, SD card, a Wi-Fi network with the given SSID and signal, and the flight
 * service, then builds the activity through resume. Tests that need video wait for streaming().
 * StreamReceiver is a singleton shared by all tests, so tearDown destroys any open activity,
 * waits, and stops its RTSP stream. Private fields of the receiver, display and joystick are read
 * by reflection to check frames and layout.
 */
package com.seldenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltaRel.confusion.MUtils;
import com.meltaRel.control.StreamReceiver;
import com.seldenia.flightControl.NetUtils;
import com.seldenia.view.VideoDisplay;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.Permission;
import java.util.Arrays;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class FlightScreenTest {
    /**
     * Kept so tearDown can destroy an activity a test left open; tests that destroy it themselves
     * set it to null.
     */
    private ActivityController<UAVActivity> controller;
    private UAVActivity activity;

    private UAVActivity launch(String ssid, int rssi) throws Exception {
        Host.camera();
        Host.sdCard();
        Host.wifi(ssid, rssi);
        Host.flightService();
        // setup takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(UAVActivity.class).setup();
        activity = controller.get();
        // The condition is always false and the result is ignored, so this only gives the screen's
        // startup work 300 ms to run.
        Host.waitFor(300, () -> false);
        return activity;
    }

    private boolean streaming() throws Exception {
        // Up to 15 s for all three to hold at once: Wi-Fi recognised, the shared receiver alive
        // and the video view shown.
        return Host.waitFor(15000, () -> activity.wifiConnected && StreamReceiver.getInstance().isStreamAlive()
                && activity.findViewById(R.id.mv).isShown());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The 3.5 s wait gives the screen's background work time to end before the next test
            // starts.
            controller.pause().stop().destroy();
            Host.waitFor(3500, () -> false);
        }
        // Called even when no activity was launched, because the receiver singleton outlives each
        // test.
        StreamReceiver.getInstance().stopRtsp();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so the
        // field must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle runs the work the click posted before the test checks its effects.
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void onTheDronesWifiTheCameraStreamReachesTheDisplay() throws Exception {
        launch("Glimpse_1234", -50);
        assertTrue(streaming());
        // latestFrame stays null until the receiver has taken a first frame.
        assertTrue(Host.waitFor(3000, () -> field(StreamReceiver.getInstance(), "latestFrame") != null));
        Bitmap frame = (Bitmap) field(StreamReceiver.getInstance(), "latestFrame");
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());
        // The record button is enabled only some time after streaming starts, so this allows up to
        // 7 s.
        assertTrue(Host.waitFor(7000, () -> activity.findViewById(R.id.button_rec).isEnabled()));
        assertFalse(activity.findViewById(R.id.textViewStatus).isShown());
    }

    @Test
    public void withoutTheDronesWifiTheStatusSaysDisconnected() throws Exception {
        // An SSID other than the drone's means the screen must not connect or start the stream.
        launch("HomeNetwork", -40);
        assertTrue(Host.waitFor(3000, () -> activity.getString(R.string.disconnect).equals(text(R.id.textViewStatus))
                && activity.findViewById(R.id.textViewStatus).isShown()));
        assertFalse(activity.findViewById(R.id.mv).isShown());
        assertFalse(StreamReceiver.getInstance().isStreamAlive());
        // The record button must end up disabled with no stream.
        assertTrue(Host.waitFor(5000, () -> !activity.findViewById(R.id.button_rec).isEnabled()));
    }

    @Test
    public void aWeakSignalShowsTheSnackbarAndNoStream() throws Exception {
        // -85 dBm must count as weak; the other tests use -50 or -40.
        launch("Glimpse_1234", -85);
        // the device checker passes every 3 s (6 s after a failed Wi-Fi check): within two passes
        assertTrue(Host.waitFor(8000, () -> activity.weakWifiSnackbar != null && activity.weakWifiSnackbar.isShown()));
        assertFalse(StreamReceiver.getInstance().isStreamAlive());
    }

    @Test
    public void recordSavesAnMp4WhileRecBlinks() throws Exception {
        launch("Glimpse_1234", -50);
        assertTrue(streaming());
        click(R.id.button_rec);
        // The first click starts recording and shows the start_recording toast.
        assertEquals(activity.getString(R.string.start_recording), ShadowToast.getTextOfLatestToast());
        // The recording clock is shown as hh:mm:ss.
        assertTrue(Host.waitFor(1500, () -> text(R.id.record_time).matches("\\d\\d:\\d\\d:\\d\\d")));
        assertTrue(Host.waitFor(1500, () -> activity.findViewById(R.id.textViewRec).getVisibility() == View.VISIBLE));
        // About 2 s of recording before the stop click; the file must then hold at least 10
        // frames.
        Host.waitFor(2000, () -> false);
        click(R.id.button_rec);
        assertEquals(activity.getString(R.string.save_result), ShadowToast.getTextOfLatestToast());
        // After one start and stop, exactly one file named video*.mp4 is expected.
        File[] videos = new File(MUtils.getLocalSaveFolder()).listFiles((d, n) -> n.matches("video.+\\.mp4"));
        assertEquals(1, videos.length);
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videos[0]);
        grabber.start();
        int frames = 0;
        while (grabber.grabImage() != null) {
            frames++;
        }
        assertEquals(640, grabber.getImageWidth());
        grabber.stop();
        assertTrue("frames: " + frames, frames >= 10);

        // a recording still running when the screen closes is saved
        click(R.id.button_rec);
        // Waiting for 00:00:01 makes sure at least one second is recorded before the screen is
        // destroyed.
        assertTrue(Host.waitFor(3000, () -> text(R.id.record_time).equals("00:00:01")));
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the screen must have ended local recording.
        assertFalse(StreamReceiver.getInstance().isLocalRecording());
        // Each video, including the one ended by destroy, must open in FFmpeg: start throws if the
        // file cannot be opened as a video.
        for (File video : new File(MUtils.getLocalSaveFolder()).listFiles((d, n) -> n.matches("video.+\\.mp4"))) {
            grabber = new FFmpegFrameGrabber(video);
            grabber.start();
            grabber.stop();
        }
    }

    @Test
    public void recordAndSnapshotKeepToTheirSettings() throws Exception {
        launch("Glimpse_1234", -50);
        // Both settings are turned off before the clicks, so neither recording nor a snapshot may
        // happen.
        activity.getSharedPreferences("wrj_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("local_record_key", false).putBoolean("backup_pic_key", false).commit();
        assertTrue(streaming());
        click(R.id.button_rec);
        click(R.id.button_snapshot);
        // Gives any delayed save time to appear before the folder is checked.
        Host.waitFor(800, () -> false);
        assertFalse(activity.recording);
        assertEquals(0, new File(MUtils.getLocalSaveFolder()).list().length);
    }

    @Test
    public void snapshotSavesTheCurrentFrame() throws Exception {
        launch("Glimpse_1234", -50);
        assertTrue(streaming());
        // One second of streaming first, so a current frame exists to save.
        Host.waitFor(1000, () -> false);
        click(R.id.button_snapshot);
        File folder = new File(MUtils.getLocalSaveFolder());
        // The snapshot is written in the background; polling continues until one file appears.
        assertTrue(Host.waitFor(3000, () -> folder.list().length == 1));
        String name = folder.list()[0];
        assertTrue(name, name.matches("snapshot_.+\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(new File(folder, name).getPath());
        assertEquals(640, picture.getWidth());
        assertEquals(activity.getString(R.string.snapshot_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flipSendsTheCamerasCommand() throws Exception {
        CameraStandIn camera = Host.camera();
        launch("HomeNetwork", -40);
        // The count is taken after launch, so only the flip sent by the click is measured.
        int before = camera.flips();
        click(R.id.button_reverse);
        assertTrue(Host.waitFor(3000, () -> camera.flips() == before + 1));
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private byte[] nextPacket(DatagramSocket socket) throws Exception {
        // A 16-byte buffer; getLength trims the copy to the bytes actually received, 8 for a
        // control packet.
        DatagramPacket packet = new DatagramPacket(new byte[16], 16);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void droneControlSendsPacketsFromSticksSpeedAndButtons() throws Exception {
        launch("HomeNetwork", -40);
        // Port 0 takes a free port; the screen sends to NetUtils.UPD_LISENER_PORT, so the test
        // points it here and restores 8003 in finally.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            // With a 3 s timeout, receive throws SocketTimeoutException instead of blocking
            // forever if no packet comes.
            socket.setSoTimeout(3000);
            NetUtils.UPD_LISENER_PORT = socket.getLocalPort();
            click(R.id.button_drone);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.dronePanel).getVisibility());
            assertTrue(activity.isFlightTaskRunning());
            // Drawn before the joystick's size is read, since the touch coordinates are computed
            // from it.
            Host.draw(activity);

            click(R.id.button_speed);
            // One press moves the speed level to 60.
            assertEquals(60, activity.speedLevel);
            View right = activity.findViewById(R.id.rightJoystickView);
            float cx = right.getWidth() / 2f;
            float cy = right.getHeight() / 2f;
            touch(right, MotionEvent.ACTION_DOWN, cx, cy);
            // Moving one whole width right of the centre pushes the stick past its edge, to full
            // right.
            touch(right, MotionEvent.ACTION_MOVE, cx + right.getWidth(), cy);
            Host.waitFor(200, () -> false);
            byte[] packet = nextPacket(socket);
            // A packet is 8 bytes, starting with 0x66 and ending with 0x99.
            assertEquals(8, packet.length);
            assertEquals(0x66, packet[0] & 0xFF);
            assertEquals(0x99, packet[7] & 0xFF);
            // full right at 60 %: 255 * 0.6 + 51.2 = 204; the other axis stays at the centre
            assertEquals(204, activity.controlPacket[1] & 0xFF);
            // 128 is the centre value of an axis at rest.
            assertEquals(128, activity.controlPacket[2] & 0xFF);
            touch(right, MotionEvent.ACTION_UP, cx, cy);
            // a gesture that a parent cancels stops the stick's repeater as a release does
            touch(right, MotionEvent.ACTION_DOWN, cx, cy);
            touch(right, MotionEvent.ACTION_CANCEL, cx, cy);
            // thread is the joystick's repeater, read by reflection; it must end within 1 s of the
            // cancel.
            assertTrue(Host.waitFor(1000, () -> !((Thread) field(right, "thread")).isAlive()));

            click(R.id.button_speed);
            click(R.id.button_speed);
            // Two more presses bring the level from 60 to 30.
            assertEquals(30, activity.speedLevel);
            activity.onDroneButtonHead(null);
            // Head sets 16 in byte 5.
            assertEquals(16, activity.controlPacket[5]);
            // the head latch stays on while another key is pressed and released
            activity.onDroneButtonStart(null);
            // Start adds 1 on top of head's 16, giving 17.
            assertEquals(17, activity.controlPacket[5]);
            byte[] sent = null;
            // Five packets are read so that any packet queued before the start key took effect is
            // skipped.
            for (int i = 0; i < 5; i++) {
                sent = nextPacket(socket);
            }
            assertEquals(17, sent[5]);
            // Byte 6 is the XOR of bytes 1 to 5, a check over the payload.
            assertEquals(sent[1] ^ sent[2] ^ sent[3] ^ sent[4] ^ sent[5], sent[6]);
            Host.waitFor(1200, () -> false);
            // After 1.2 s the start key's bit is cleared while head's 16 stays.
            assertEquals(16, activity.controlPacket[5]);
            activity.onDroneButtonHead(null);
            // A second press on head turns the latch off, leaving 0.
            assertEquals(0, activity.controlPacket[5]);

            click(R.id.button_drone);
            // Closing the drone panel stops the flight task.
            assertFalse(activity.isFlightTaskRunning());
            // the packets stop when the screen closes with the drone panel open
            click(R.id.button_drone);
            assertTrue(activity.isFlightTaskRunning());
            controller.pause().stop().destroy();
            controller = null;
            // Destroying the screen must stop the task just as closing the panel does.
            assertFalse(activity.isFlightTaskRunning());
        } finally {
            NetUtils.UPD_LISENER_PORT = 8003;
        }
    }

    @Test
    public void aDrawnCurveIsReplayedIntoChannelsOneAndTwo() throws Exception {
        launch("HomeNetwork", -40);
        // The curve button shows the line view and turns curve mode on.
        click(R.id.button_quxian);
        View line = activity.findViewById(R.id.myLineView);
        assertEquals(View.VISIBLE, line.getVisibility());
        assertTrue(activity.curveEnabled);
        // Down at (100, 100), then three steps of 30 right and 40 down each.
        touch(line, MotionEvent.ACTION_DOWN, 100, 100);
        touch(line, MotionEvent.ACTION_MOVE, 130, 140);
        touch(line, MotionEvent.ACTION_MOVE, 160, 180);
        touch(line, MotionEvent.ACTION_MOVE, 190, 220);
        touch(line, MotionEvent.ACTION_UP, 190, 220);
        // each replayed step moves 30 right and 40 down: band 20..35 gives -64, beyond 45 gives -1
        assertTrue(Host.waitFor(1000, () -> activity.controlPacket[1] == -64 && activity.controlPacket[2] == -32
                || activity.controlPacket[1] == Byte.MIN_VALUE));
        // The replay must end with both channels at Byte.MIN_VALUE, which is 128 read unsigned,
        // the same centre a stick at rest sends.
        assertTrue(Host.waitFor(1000, () -> activity.controlPacket[1] == Byte.MIN_VALUE
                && activity.controlPacket[2] == Byte.MIN_VALUE));
        click(R.id.button_quxian);
        assertEquals(View.GONE, line.getVisibility());
    }

    /** A frame newer than the one the stream's listener was last handed reaches it. */
    private boolean newFrameReachesTheListener() throws Exception {
        // Frames are compared by identity, so any new bitmap object counts as newer.
        Object shown = field(StreamReceiver.getInstance(), "latestFrame");
        return Host.waitFor(3000, () -> field(StreamReceiver.getInstance(), "latestFrame") != shown);
    }

    @Test
    public void splitScreenShowsTwoFourThirdsHalvesAndBack() throws Exception {
        launch("Glimpse_1234", -50);
        assertTrue(streaming());
        click(R.id.button_cut);
        Host.waitFor(200, () -> false);
        VideoDisplay display = (VideoDisplay) activity.findViewById(R.id.mv);
        Rect left = (Rect) field(display, "leftRect");
        Rect right = (Rect) field(display, "rightRect");
        // The right half starts where the left half ends.
        assertEquals(left.width(), right.left);
        // Each half is 4:3, with height three quarters of width within 1 for rounding; a width of
        // 320 gives 240.
        assertEquals(left.width() / 4 * 3, left.height(), 1);
        assertEquals(left.top, right.top);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spilt_play).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_panel).getVisibility());
        assertTrue((Boolean) field(display, "splitScreen"));
        // Frames must keep reaching the display in split mode and again after it is turned off.
        assertTrue(newFrameReachesTheListener());
        click(R.id.button_cut);
        Host.waitFor(200, () -> false);
        assertFalse((Boolean) field(display, "splitScreen"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_panel).getVisibility());
        assertTrue(newFrameReachesTheListener());
    }

    @Test
    public void trimButtonsMoveTheBarsByTwoWithinTheRange() throws Exception {
        launch("HomeNetwork", -40);
        SeekBar left = (SeekBar) activity.findViewById(R.id.leftSeekBar);
        SeekBar vertical = (SeekBar) activity.findViewById(R.id.verticalSeekBar);
        activity.onLeftPlus(null);
        // The bars start at 50, and each trim press moves one by 2, giving 52.
        assertEquals(52, left.getProgress());
        left.setProgress(99);
        activity.onLeftPlus(null);
        // 99 plus 2 stops at the maximum of 100.
        assertEquals(100, left.getProgress());
        vertical.setProgress(1);
        activity.onRightYMinus(null);
        // 1 minus 2 stops at 0.
        assertEquals(0, vertical.getProgress());
        activity.onRightMinus(null);
        // The right bar moves from 50 down to 48.
        assertEquals(48, ((SeekBar) activity.findViewById(R.id.rightSeekBar)).getProgress());
    }

    @Test
    public void menuOpensHelpSettingsAndPlayback() throws Exception {
        launch("HomeNetwork", -40);
        click(R.id.button_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help screen is built with the very intent the menu started.
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        // The help text sits in the first child of the first child of the content view.
        TextView shown = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(screen.getString(R.string.help_text), shown.getText().toString());
        click(R.id.button_settings);
        assertEquals(SettingsActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.button_playback);
        assertEquals(PlayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void morePanelBackDialogAndBackKey() throws Exception {
        launch("HomeNetwork", -40);
        click(R.id.button_more);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_panel).getVisibility());

        click(R.id.button_back);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel closes the dialog and leaves the screen open.
        dialog.findViewById(R.id.cancel).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        click(R.id.button_back);
        // OK starts the start screen and finishes this one.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(ConnectWifiActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyTwiceWithinTwoSecondsLeaves() throws Exception {
        launch("HomeNetwork", -40);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press does not finish the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // The second press calls System.exit(0); this security manager allows every other check
        // but throws from checkExit, so the test catches the exit call instead of the JVM
        // stopping.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so later tests run under the old security manager.
            System.setSecurityManager(before);
        }
        // If the handler exits, the exception stops it at that call, so finish must have run
        // before it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clockTicksAndTheGpsFixIsShown() throws Exception {
        // The permission is granted and the GPS provider enabled before launch, so the screen can
        // register for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch("HomeNetwork", -40);
        assertTrue(Host.waitFor(2000, () -> text(R.id.txt_time).startsWith("Time:")));
        String first = text(R.id.txt_time);
        // The text must change within 2.5 s, which shows the clock ticks.
        assertTrue(Host.waitFor(2500, () -> !text(R.id.txt_time).equals(first)));
        // Registration for GPS updates may come several seconds after launch.
        assertTrue(Host.waitFor(8000, () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.25);
        // simulateLocation hands the fix to the registered listeners.
        shadowOf(lm).simulateLocation(fix);
        Host.idle();
        // The coordinates are shown as their plain double text: 22.5 and 114.25.
        assertEquals("Latitude:22.5", text(R.id.txt_lat));
        assertEquals("Longitude:114.25", text(R.id.txt_lng));
        // the GPS is let go while the screen is paused and asked for again when it resumes
        controller.pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertTrue(Host.waitFor(8000, () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty()));
    }
}
