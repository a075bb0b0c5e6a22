/*
 * Robolectric tests for the MUtils helpers. They cover the Wi-Fi name and camera reachability once
 * Host.wifi and Host.camera are set up, JSON value parsing, byte-count formatting, clamping and
 * time stamps. They also cover the save folder, bitmap files, shared preferences and recursive
 * deletion. The folder test depends on call order: the save folder is null until Host.sdCard() is
 * called, and the changed folder setting is put back in finally so later tests see the default.
 */
package com.meltaRel.confusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.meltaRel.Beans.Constants;
import com.seldenia.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Application context used by the helpers that read Wi-Fi state, preferences and the app
     * version.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wifiNamesAndCameraChecks() throws Exception {
        Host.camera();
        Host.wifi("Glimpse_1234", -50);
        // getWifiName gives the bare SSID, while getCurrentSsid gives it wrapped in double quotes.
        assertEquals("Glimpse_1234", MUtils.getWifiName(context));
        assertEquals("\"Glimpse_1234\"", MUtils.getCurrentSsid(context));
        assertTrue(MUtils.testConnection());
        assertTrue(MUtils.findWifiCam());
        assertTrue(MUtils.get("http://127.0.0.1/SkyEye/DeviceName.ncgi").contains("\"Version\":\"1.0.0\""));
        // Port 1 refuses the connection; get then returns an empty string rather than throwing.
        assertEquals("", MUtils.get("http://127.0.0.1:1/SkyEye/DeviceName.ncgi"));
        assertEquals("1.0", MUtils.getAppVersion(context));
    }

    @Test
    public void valuesNumbersAndTimes() {
        assertEquals("0", MUtils.parseRespValue("{\"value\":\"0\"}", "value"));
        // A numeric JSON value comes back as its text, so -22 becomes "-22".
        assertEquals("-22", MUtils.parseRespValue("{\"value\":-22}", "value"));
        // A missing key and an empty body both give an empty string.
        assertEquals("", MUtils.parseRespValue("{\"other\":\"1\"}", "value"));
        assertEquals("", MUtils.parseRespValue("", "value"));
        // SI units divide by 1000 (1500 gives 1.5 kB), binary units by 1024 (1536 gives 1.5 KiB,
        // 2097152 gives 2.0 MiB); 999 stays below one unit and is shown in bytes.
        assertEquals("999 B", MUtils.humanReadableByteCount(999, true));
        assertEquals("1.5 kB", MUtils.humanReadableByteCount(1500, true));
        assertEquals("1.5 KiB", MUtils.humanReadableByteCount(1536, false));
        assertEquals("2.0 MiB", MUtils.humanReadableByteCount(2 * 1024 * 1024, false));
        // numberBetween clamps into [min, max]: 300 becomes 255, -5 becomes 0, and 7 is kept.
        assertEquals(255, MUtils.numberBetween(300, 0, 255));
        assertEquals(0, MUtils.numberBetween(-5, 0, 255));
        assertEquals(7, MUtils.numberBetween(7, 0, 255));
        // Eight date digits, six time digits and three millisecond digits, joined by underscores.
        assertTrue(MUtils.getDayTimeString().matches("\\d{8}_\\d{6}_\\d{3}"));
    }

    @Test
    public void foldersBitmapsPreferencesAndDeletes() throws Exception {
        assertNull("no SD card", MUtils.getLocalSaveFolder());
        Host.sdCard();
        String folder = MUtils.getLocalSaveFolder();
        assertTrue(folder.endsWith("/DroneToy/Data/"));
        assertTrue(new File(folder).isDirectory());
        // A subfolder name gives a directory created directly under the save folder.
        String thumbs = MUtils.getLocalSaveFolder("thumbs");
        assertTrue(new File(thumbs).isDirectory());
        assertEquals(new File(folder, "thumbs").getPath(), new File(thumbs).getPath());
        // The folder setting is static and shared, so it is restored in finally even if the check
        // fails.
        MUtils.setLocalSaveFolder("/Other/");
        try {
            assertTrue(MUtils.getLocalSaveFolder().endsWith("/Other/"));
        } finally {
            MUtils.setLocalSaveFolder("/DroneToy/Data/");
        }
        // setLocalSaveFolder leaves the constant itself unchanged.
        assertEquals("/DroneToy/Data/", Constants.LOCAL_DATA_FOLDER);

        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF00FF00);
        MUtils.saveBitmap(picture, folder + "p.jpg");
        Bitmap loaded = MUtils.decodeBMPFile(folder + "p.jpg");
        assertEquals(40, loaded.getWidth());
        // JPEG is lossy, so the green channel of the pure green picture may be up to 8 below 255.
        assertEquals(255, (loaded.getPixel(20, 15) >> 8) & 0xFF, 8);
        assertNull(MUtils.decodeBMPFile(folder + "missing.jpg"));

        MUtils.setPrefString(context, "device_name_key", "Glimpse_9");
        assertEquals("Glimpse_9", MUtils.getPrefString(context, "device_name_key"));
        // The value is read straight from the "wrj_preference" file to show where setPrefString
        // stores it.
        assertEquals("Glimpse_9", context.getSharedPreferences("wrj_preference", 0).getString("device_name_key", ""));

        // A file inside thumbs makes the delete walk a nested, non-empty folder.
        Files.write(new File(thumbs, "t.jpg").toPath(), new byte[] {1});
        assertTrue(MUtils.deleteDirectory(new File(folder)));
        assertFalse(new File(folder).exists());
        // Deleting a folder that no longer exists returns false.
        assertFalse(MUtils.deleteDirectory(new File(folder)));
    }
}
