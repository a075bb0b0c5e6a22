/*
 * Robolectric tests that run MCamCommand's sync and async calls against the camera object from
 * Host. Each test checks the answers and also the camera object's state or folder. The tests cover
 * recording, snapshots, deleting camera and local files, building URIs, and reading and changing
 * settings. Async results come back through Answer. setUp takes a camera from Host.emptyCamera,
 * calls Host.sdCard, and stops any recording still running, so each test starts idle.
 */
package com.meltaRel.confusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltaRel.Beans.DeviceModeInfo;
import com.meltaRel.Beans.VideoCodecType;
import com.meltaRel.Beans.WifiConfigInfo;
import com.meltaRel.Interface.RequestCallback;
import com.meltaRel.Interface.SDCardStatusCallback;
import com.seldenia.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class CamCommandTest {
    /**
     * JUnit makes a new test instance for each test method, so this initialiser runs once per
     * test.
     */
    private final MCamCommand cam = MCamCommand.getInstance();
    private CameraStandIn camera;

    /** The answer of an async call. */
    static class Answer implements RequestCallback {
        /**
         * The capacity is one, so a second callback on the same Answer would make add throw
         * IllegalStateException. Each async call therefore gets a fresh Answer.
         */
        private final ArrayBlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);

        @Override
        public void onRequestSucced() {
            result.add(true);
        }

        @Override
        public void onRequestFailed() {
            result.add(false);
        }

        boolean get() throws InterruptedException {
            // poll gives null after ten seconds with no answer, so a silent call fails the test
            // instead of hanging it.
            Boolean value = result.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", value);
            return value;
        }
    }

    @Before
    public void setUp() throws Exception {
        camera = Host.emptyCamera();
        Host.sdCard();
        if (camera.isRecording()) {
            cam.stopRecordRemoteSync();
        }
    }

    private static Answer answer() {
        return new Answer();
    }

    @Test
    public void recordsAndSnapsOnTheCameraSyncAndAsync() throws Exception {
        assertTrue(cam.startRecordRemoteSync());
        assertTrue(camera.isRecording());
        assertTrue(cam.checkIsRecordingSync());
        assertTrue("already recording (-22) counts as started", cam.startRecordRemoteSync());
        assertTrue(cam.stopRecordRemoteSync());
        assertFalse(cam.checkIsRecordingSync());
        assertFalse("nothing to stop", cam.stopRecordRemoteSync());

        Answer a = answer();
        cam.startRecordRemoteAsync(a);
        assertTrue(a.get());
        // a is replaced before each call because its one-slot queue already holds the previous
        // answer.
        cam.checkIsRecordingAsync(a = answer());
        assertTrue(a.get());
        cam.stopRecordRemoteAsync(a = answer());
        assertTrue(a.get());
        cam.checkIsRecordingAsync(a = answer());
        assertFalse(a.get());

        assertTrue(cam.onSnapShotRemoteSync());
        cam.onSnapShotRemoteAsync(a = answer());
        assertTrue(a.get());
        // There are two entries, one from the sync snapshot and one from the async snapshot. The
        // false argument lists the camera's files, as the later true calls on the local folder
        // show.
        LinkedList<String> files = cam.fetchFileListSync(false);
        assertEquals(2, files.size());
        assertTrue(files.get(0).matches("PIC_.+\\.jpg"));
    }

    @Test
    public void deletesCameraAndLocalFilesAndMakesUris() throws Exception {
        for (String name : new String[] {"a.jpg", "b.jpg", "c.mp4", "d.mp4"}) {
            // One-byte files are enough, because the delete calls only need the names to exist in
            // the camera's folder.
            Files.write(new File(camera.folder(), name).toPath(), new byte[] {1});
        }
        assertTrue(cam.deleteSync("a.jpg"));
        assertFalse("already gone", cam.deleteSync("a.jpg"));
        Answer a = answer();
        cam.deleteAsync("b.jpg", a);
        assertTrue(a.get());
        // With false, onDelete works on the camera's folder; with true it works on the local save
        // folder, as the second half of the test shows.
        assertTrue(cam.onDeleteSync("c.mp4", false));
        cam.onDeleteAsync("d.mp4", false, a = answer());
        assertTrue(a.get());
        assertEquals(0, camera.folder().list().length);
        assertTrue(cam.fetchFileListSync(false).isEmpty());

        String local = MUtils.getLocalSaveFolder();
        // The sub-folder counts as one entry in the local list, which is why the list has two
        // items. onDeleteSync then removes the folder together with its content.
        new File(local, "clip").mkdirs();
        Files.write(new File(local, "clip/part.mp4").toPath(), new byte[] {1});
        Files.write(new File(local, "e.jpg").toPath(), new byte[] {1});
        assertEquals(2, cam.fetchFileListSync(true).size());
        assertTrue(cam.onDeleteSync("clip", true));
        cam.onDeleteAsync("e.jpg", true, a = answer());
        assertTrue(a.get());
        cam.onDeleteAsync("e.jpg", true, a = answer());
        assertFalse(a.get());
        assertTrue(cam.fetchFileListSync(true).isEmpty());

        // A camera file maps to the device's link path. With Download that holds even when the
        // local flag is true, and Play with local true gives a file URI. local already ends with a
        // separator, and Stream with local true gives null.
        assertEquals("http://127.0.0.1/link//mnt/rec_folder/v.mp4", cam.generateUri("v.mp4", "Play", false).toString());
        assertEquals("file://" + local + "v.mp4", cam.generateUri("v.mp4", "Play", true).toString());
        assertEquals("http://127.0.0.1/link//mnt/rec_folder/v.mp4", cam.generateUri("v.mp4", "Download", true).toString());
        assertNull(cam.generateUri("v.mp4", "Stream", true));
    }

    /**
     * Reads the named private field by reflection. The cast fails if that field does not hold a
     * String.
     */
    private static String field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(owner);
    }

    @Test
    public void readsAndSetsTheCamerasSettings() throws Exception {
        DeviceModeInfo info = cam.getDeviceModelSync();
        assertEquals("1.0.0", info.getVersion());
        assertEquals(VideoCodecType.H264, info.getVideoCodecType());

        Answer a = answer();
        // The name and password contain space, &, + and #, which have special meaning in a URL
        // query, and must come back unchanged.
        cam.setCameraNameAsync("Glimpse test&1", a);
        assertTrue(a.get());
        cam.setCameraPwdAsync("se+cret#99", a = answer());
        assertTrue(a.get());
        WifiConfigInfo wifi = cam.getWifiConfigInfo();
        assertEquals("Glimpse test&1", field(wifi, "ssid"));
        assertEquals("se+cret#99", field(wifi, "password"));
        // The name and password are changed again, and these answers are not awaited.
        cam.setCameraNameAsync("Glimpse_camera", a = answer());
        cam.setCameraPwdAsync("12345678", a = answer());

        assertTrue(cam.isSDCardReady());
        // The capacity is one, so only the first status the callback reports is read.
        ArrayBlockingQueue<long[]> sizes = new ArrayBlockingQueue<>(1);
        cam.addSdCardStatusCallback(new SDCardStatusCallback() {
            @Override
            public void onSdcardvailable(long freeSize, long totalSize) {
                sizes.add(new long[] {freeSize, totalSize});
            }

            @Override
            public void onNoSdcard() {
                // An empty array marks no card, so reading card[1] below would then throw and fail
                // the test.
                sizes.add(new long[0]);
            }
        });
        long[] card = sizes.poll(10, TimeUnit.SECONDS);
        // The total is compared after rounding down to whole KiB. For example, 10000 bytes gives
        // 10000 / 1024 = 9, and 9 * 1024 = 9216.
        assertEquals(camera.folder().getTotalSpace() / 1024 * 1024, card[1]);
        assertTrue(card[0] > 0 && card[0] <= card[1]);

        Files.write(new File(camera.folder(), "x.jpg").toPath(), new byte[] {1});
        // Formatting must empty the camera's folder, which is checked after both the sync and the
        // async form.
        assertTrue(cam.onFormatSDSync());
        assertEquals(0, camera.folder().list().length);
        Files.write(new File(camera.folder(), "y.jpg").toPath(), new byte[] {1});
        cam.onFormatSDAsync(a = answer());
        assertTrue(a.get());
        assertEquals(0, camera.folder().list().length);

        // The count is taken before the call because onReverseAsync gives no answer. The test then
        // waits for the count to rise by exactly one.
        int flips = camera.flips();
        cam.onReverseAsync();
        assertTrue(Host.waitFor(3000, () -> camera.flips() == flips + 1));
        cam.setSystemDateTimeAsync();
        // Only the date prefix of the camera's time is checked, so time passing between setting
        // and checking does not matter.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(Host.waitFor(3000, () -> camera.time().startsWith(today)));
        assertEquals("1.0", cam.getAppVersion(RuntimeEnvironment.getApplication()));
    }
}
