/*
 * Checks that MDroneControl turns stick, trim, flag and reset calls into the five keydown values
 * the camera object records, and that nothing more is sent after stopSendCommand. Each assert
 * waits for all five values at once, so it checks the whole state after a call, not one channel.
 */
package com.meltaRel.confusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltaRel.Beans.DroneDirection;
import com.seldenia.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DroneControlTest {

    /**
     * The values are compared as strings because the camera object keeps them in a String map
     * under value_ail, value_ele, value_thr, value_rudd and value_flag.
     */
    private static boolean sent(CameraStandIn camera, String ail, String ele, String thr, String rudd, String flag)
            throws Exception {
        return Host.waitFor(3000, () -> {
            Map<String, String> s = camera.sticks();
            return ail.equals(s.get("value_ail")) && ele.equals(s.get("value_ele")) && thr.equals(s.get("value_thr"))
                    && rudd.equals(s.get("value_rudd")) && flag.equals(s.get("value_flag"));
        });
    }

    /** A keydown command has reached the camera and waits for it, held by the caller. */
    private static boolean commandWaiting() throws Exception {
        // A waiting command shows as the camera's named thread being BLOCKED, which happens while
        // the test holds the camera's monitor.
        return Host.waitFor(3000, () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> "camera-stand-in".equals(t.getName()) && t.getState() == Thread.State.BLOCKED));
    }

    @Test
    public void sticksTrimsFlagAndResetBecomeKeydownCommands() throws Exception {
        CameraStandIn camera = Host.camera();
        MDroneControl control = new MDroneControl();
        control.startSendCommand();
        try {
            // The left stick (200, 60) appears as rudd 200 and thr 60, while ail and ele stay at
            // their centre of 128.
            control.setLeftJoystickValue(200, 60);
            assertTrue(sent(camera, "128", "128", "60", "200", "0"));
            control.setAdj(10, -5, 70);
            // Trims (10, -5, 70) give ail 128 - 5 = 123 and rudd 200 + 10 = 210. The 70 is clamped
            // to 64, so ele is 128 + 64 = 192.
            assertTrue(sent(camera, "123", "192", "60", "210", "0"));
            control.setRightJoystickValue(255, 255);
            // a full stick plus a trim the same way stays at 255
            assertTrue(sent(camera, "250", "255", "60", "210", "0"));
            // 300 is clamped to 255 and -4 to 0. With the trims added, ail is 255 - 5 = 250 and
            // ele is 0 + 64 = 64.
            control.setRightJoystickValue(300, -4);
            // sticks are clamped to 0..255 and trims to -64..64, then added
            assertTrue(sent(camera, "250", "64", "60", "210", "0"));
            control.setFlag(3);
            // setFlag(3) arrives at the camera as value_flag 8.
            assertTrue(sent(camera, "250", "64", "60", "210", "8"));
            control.resetJoy(DroneDirection.LEFT);
            // Resetting the left stick centres it, giving thr 128 and rudd 128 + 10 = 138, while
            // the right stick and the flag stay as they were.
            assertTrue(sent(camera, "250", "64", "128", "138", "8"));
            // a change made while a command is on its way follows it
            synchronized (camera) {
                // Holding the camera's monitor blocks its thread on this first command. The second
                // change is therefore made while that command waits, and the later values must
                // win.
                control.setLeftJoystickValue(100, 100);
                assertTrue(commandWaiting());
                control.setLeftJoystickValue(90, 80);
            }
            // rudd is 90 + 10 = 100 from the trim, and thr is 80.
            assertTrue(sent(camera, "250", "64", "80", "100", "8"));
        } finally {
            control.stopSendCommand();
        }
        // This pause runs after stopping. The stick change that follows must never reach the
        // camera, so thr stays at 80.
        Thread.sleep(300);
        control.setLeftJoystickValue(1, 1);
        Thread.sleep(400);
        assertEquals("80", camera.sticks().get("value_thr"));
    }
}
