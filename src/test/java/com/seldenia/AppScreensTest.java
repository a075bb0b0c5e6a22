/*
 * Robolectric tests for the start, settings, help and drawing screens. The settings test waits for
 * the device summaries read from the camera that Host.camera() returns. It then switches the help
 * text language through the list preference's own change listener and formats the card. Last, it
 * checks that each checkbox preference is stored under its own key. The drawing test feeds a
 * stroke as synthetic touch events and waits for the view to replay it point by point.
 */
package com.seldenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Test
    public void startScreenOpensTheFlightScreen() {
        ConnectWifiActivity start = Robolectric.buildActivity(ConnectWifiActivity.class).setup().get();
        start.findViewById(R.id.buttonFly).performClick();
        // Only the next started intent is checked; the flight screen itself is not built.
        assertEquals(UAVActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsReadTheCameraSwitchLanguageFormatAndKeepTheCheckBoxes() throws Exception {
        CameraStandIn camera = Host.camera();
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The version summary arrives later than the others, so the test waits for it before
        // reading any summary.
        assertTrue(Host.waitFor(5000, () -> fragment.findPreference("device_version_key").getSummary() != null));
        assertEquals("Glimpse_camera", fragment.findPreference("device_name_key").getSummary());
        assertEquals("12345678", fragment.findPreference("device_password_key").getSummary());
        assertEquals("1.0 / Firmware 1.0.0", fragment.findPreference("device_version_key").getSummary());

        ListPreference language = (ListPreference) fragment.findPreference("key_language_str");
        assertEquals("English", language.getEntry());
        // Value 1 selects the help text with one prefix and value 2 the one starting with "Menu".
        choose(language, "1");
        assertEquals("1", settings.getSharedPreferences("wrj_preference", Context.MODE_PRIVATE)
                .getString("key_language_str", ""));
        // A new HelpActivity is built after each switch so it loads its strings under the language
        // just chosen.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(help.getString(R.string.help_text).startsWith("菜单"));
        choose(language, "2");
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(help.getString(R.string.help_text).startsWith("Menu"));

        File picture = new File(camera.folder(), "PIC_format.jpg");
        // A file placed in the camera's folder must disappear once the card is formatted.
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        // The click is sent through onPreferenceTreeClick, the path a tap on the preference takes.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("format_card_key"));
        assertTrue(Host.waitFor(3000, () -> !picture.exists()));
        // the toast tells the format's own result once it is known
        assertTrue(Host.waitFor(3000, () -> "格式化完成".equals(ShadowToast.getTextOfLatestToast())));

        CheckBoxPreference record = (CheckBoxPreference) fragment.findPreference("local_record_key");
        CheckBoxPreference pictures = (CheckBoxPreference) fragment.findPreference("backup_pic_key");
        // Both checkboxes start checked.
        assertTrue(record.isChecked() && pictures.isChecked());
        // Unchecking one writes only its own key; the other stays true in the store.
        record.setChecked(false);
        SharedPreferences stored = settings.getSharedPreferences("wrj_preference", Context.MODE_PRIVATE);
        assertFalse(stored.getBoolean("local_record_key", true));
        assertTrue(stored.getBoolean("backup_pic_key", false));
    }

    /** What the list's dialog does with the user's choice. */
    private static void choose(ListPreference list, String value) {
        // setValue runs only when the change listener returns true; a listener that rejects the
        // choice leaves the old value.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    private static void touch(android.view.View view, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0, for a single-pointer event.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void drawingScreenReplaysTheStroke() throws Exception {
        drawLineActivity draw = Robolectric.buildActivity(drawLineActivity.class).setup().get();
        drawLineActivity.DrawLineView view = draw.drawView;
        // Down at (10, 10), three moves of 30 or 40 pixels, then up at the last point.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40, 50);
        touch(view, MotionEvent.ACTION_MOVE, 80, 90);
        touch(view, MotionEvent.ACTION_MOVE, 120, 130);
        touch(view, MotionEvent.ACTION_UP, 120, 130);
        // Right after the stroke, the replay index is 1, before any replay step has run.
        assertEquals(1, view.pointIndex);
        // the replay ends at the last point and is not posted again
        assertTrue(Host.waitFor(2000, () -> view.pointIndex == 3 && !view.handler.hasCallbacks(view.animator)));
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // A new down resets the replay index to 1.
        assertEquals(1, view.pointIndex);
    }
}
