/*
 * Exercises PlayActivity's file browser over two sources: the phone's local save folder and the
 * camera's card folder. Each test first gets an empty camera and a mounted SD card, then writes
 * files straight into the folders. It opens the activity and waits, with the main looper running,
 * until the adapter lists the expected count. The helpers switch to the camera list and tap a
 * row's file name. The tests then check listing, selection, deletion with its toast and progress
 * bar, downloads through DownloadManager, and which viewer each kind of file opens.
 */
package com.seldenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.meltaRel.confusion.MUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Comes from Host with its card emptied, so camera counts only include files the test itself
     * writes.
     */
    private CameraStandIn camera;
    private File local;
    private PlayActivity activity;

    @Before
    public void setUp() throws Exception {
        camera = Host.emptyCamera();
        Host.sdCard();
        local = new File(MUtils.getLocalSaveFolder());
    }

    /**
     * Writes a real 32x24 JPEG in one colour, so image viewers can decode it; the last test checks
     * that width.
     */
    private static void picture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * `setup()` drives the activity to resumed. The wait then needs both the count and the empty
     * label: visible when `count` is 0, gone otherwise. For example, `open(3)` needs three rows
     * and a hidden label.
     */
    private PlayActivity open(int count) throws Exception {
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class).setup();
        activity = controller.get();
        assertTrue(Host.waitFor(5000, () -> activity.adapter.getCount() == count
                && activity.findViewById(R.id.textViewEmpty).getVisibility() == (count == 0 ? View.VISIBLE : View.GONE)));
        return activity;
    }

    /**
     * The camera list loads after the radio click, so the count is polled rather than read at
     * once.
     */
    private void showCamera(int count) throws Exception {
        activity.findViewById(R.id.radioButtonRemote).performClick();
        assertTrue(Host.waitFor(5000, () -> activity.adapter.getCount() == count));
    }

    /**
     * Builds a new row for the name's position and clicks its file name view, which triggers the
     * open action that the assertions then inspect.
     */
    private void tap(String name) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        View row = activity.adapter.getView(activity.adapter.getPosition(name), null, list);
        row.findViewById(R.id.fileName).performClick();
    }

    @Test
    public void listsLocalFilesThenTheCamerasAndShowsTheEmptyLabel() throws Exception {
        // The activity opens before any file exists, so the local list starts empty. The three
        // files appear only when the list is rebuilt: the camera switch shows two, and returning
        // to local shows `video1.mp4`.
        open(0);
        Files.write(new File(local, "video1.mp4").toPath(), new byte[] {1});
        Files.write(new File(camera.folder(), "PIC_1.jpg").toPath(), new byte[] {2});
        Files.write(new File(camera.folder(), "VID_2.mp4").toPath(), new byte[] {3});
        showCamera(2);
        assertEquals("PIC_1.jpg", activity.adapter.getItem(0));
        // Download is enabled only while the camera list is shown, and disabled again for local
        // files.
        assertTrue(activity.findViewById(R.id.imageButtonDownload).isEnabled());
        activity.findViewById(R.id.radioButtonLocal).performClick();
        assertTrue(Host.waitFor(5000, () -> activity.adapter.getCount() == 1));
        assertFalse(activity.findViewById(R.id.imageButtonDownload).isEnabled());
        // two refreshes at once still list each file once
        activity.refreshFileList();
        activity.refreshFileList();
        assertTrue(Host.waitFor(5000, () -> activity.adapter.getCount() == 1));
        // Once the count reaches 1, the second wait spends a full second confirming it never
        // changes, so a late duplicate from either refresh would fail here.
        assertFalse(Host.waitFor(1000, () -> activity.adapter.getCount() != 1));
    }

    @Test
    public void deletesTheSelectedLocalFilesWithProgressAndToast() throws Exception {
        Files.write(new File(local, "a.mp4").toPath(), new byte[] {1});
        Files.write(new File(local, "b.mp4").toPath(), new byte[] {1});
        Files.write(new File(local, "c.mp4").toPath(), new byte[] {1});
        open(3);
        // The select-all button toggles: the first click checks all three rows, and the second
        // clears them.
        activity.findViewById(R.id.imageButtonSelectAll).performClick();
        assertEquals(3, activity.adapter.getCheckedCount());
        activity.findViewById(R.id.imageButtonSelectAll).performClick();
        assertEquals(0, activity.adapter.getCheckedCount());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        ((android.widget.CheckBox) activity.adapter.getView(1, null, list).findViewById(R.id.checkBox)).setChecked(true);
        ((android.widget.CheckBox) activity.adapter.getView(2, null, list).findViewById(R.id.checkBox)).setChecked(true);
        // Rows 1 and 2 are checked, so row 0 is the one that should survive.
        String kept = activity.adapter.getItem(0);
        activity.findViewById(R.id.imageButtonDelete).performClick();
        assertTrue(Host.waitFor(5000, () -> activity.adapter.getCount() == 1));
        assertEquals(kept, activity.adapter.getItem(0));
        assertEquals(1, local.list().length);
        // The toast is the deleted count, two spaces, then the success text; with two files
        // deleted it reads "2  " followed by that string.
        assertEquals("2  " + activity.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.imageButtonDelete).isEnabled());

        activity.deleteSingleFile(kept);
        assertTrue(Host.waitFor(5000, () -> activity.adapter.getCount() == 0));
        assertEquals(0, local.list().length);
    }

    @Test
    public void deletesAndDownloadsTheCamerasFiles() throws Exception {
        Files.write(new File(camera.folder(), "PIC_1.jpg").toPath(), new byte[] {2});
        Files.write(new File(camera.folder(), "VID_2.mp4").toPath(), new byte[] {3});
        Files.write(new File(camera.folder(), "VID_3.mp4").toPath(), new byte[] {4});
        Files.write(new File(local, "video1.mp4").toPath(), new byte[] {1});
        // Only `video1.mp4` is local, so the first list has one row before the camera shows three.
        open(1);
        showCamera(3);
        activity.findViewById(R.id.imageButtonSelectAll).performClick();
        activity.findViewById(R.id.imageButtonDownload).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Select-all followed by download queues one request per camera file.
        assertEquals(3, shadowOf(downloads).getRequestCount());
        assertEquals(activity.getString(R.string.downloading) + " 3 " + activity.getString(R.string.numfiles),
                ShadowToast.getTextOfLatestToast());
        activity.downloadFile("VID_2.mp4");
        // A single download adds a fourth request, at index 3, whose destination is the local save
        // folder plus the file name.
        assertEquals(4, shadowOf(downloads).getRequestCount());
        assertEquals(new File(MUtils.getLocalSaveFolder(), "VID_2.mp4").getPath(),
                shadowOf(shadowOf(downloads).getRequest(3)).getDestination().getPath());

        // Every row is still checked from the earlier select-all, so delete removes every file
        // from the camera's card.
        activity.findViewById(R.id.imageButtonDelete).performClick();
        assertTrue(Host.waitFor(5000, () -> camera.folder().list().length == 0 && activity.adapter.getCount() == 0));
        // The file is written after the list emptied, so it appears only when the camera list is
        // rebuilt by switching away and back.
        Files.write(new File(camera.folder(), "VID_4.mp4").toPath(), new byte[] {4});
        activity.findViewById(R.id.radioButtonLocal).performClick();
        assertTrue(Host.waitFor(5000, () -> activity.adapter.getCount() == 1
                && "video1.mp4".equals(activity.adapter.getItem(0))));
        showCamera(1);
        activity.deleteSingleFile("VID_4.mp4");
        assertTrue(Host.waitFor(5000, () -> camera.folder().list().length == 0));
        activity.onBack(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensVideosLocalPicturesAndCameraPictures() throws Exception {
        Files.write(new File(local, "video1.mp4").toPath(), new byte[] {1});
        picture(new File(local, "snapshot_1.jpg"));
        picture(new File(camera.folder(), "PIC_1.jpg"));
        open(2);
        tap("video1.mp4");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        // with no player on the phone the screen says so and stays
        shadowOf(activity.getApplication()).checkActivities(true);
        tap("video1.mp4");
        Host.idle();
        assertEquals("No Video Player!", ShadowToast.getTextOfLatestToast());
        // Checking is switched back off so the next taps can start their intents.
        shadowOf(activity.getApplication()).checkActivities(false);
        tap("snapshot_1.jpg");
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", image.getType());
        assertEquals(new File(local, "snapshot_1.jpg").getPath(), image.getData().getPath());

        showCamera(1);
        tap("PIC_1.jpg");
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleImageViewActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(1, single.getIntExtra("source", -1));
        SingleImageViewActivity viewer = Robolectric.buildActivity(SingleImageViewActivity.class, single).setup().get();
        ImageView shown = (ImageView) viewer.findViewById(R.id.image);
        assertTrue(Host.waitFor(5000, () -> shown.getDrawable() != null));
        // A drawable 32 wide shows the viewer decoded the 32x24 picture written to the camera's
        // card.
        assertEquals(32, shown.getDrawable().getIntrinsicWidth());
    }
}
