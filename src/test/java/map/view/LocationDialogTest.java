/*
 * Drives the location settings dialog on a plain activity: it opens with the caller's precision
 * and a default distance, enables Save only after an edit, and reports Save and Cancel through the
 * caller's listener with the tag "map1". Its Test button reports the first enabled provider, or an
 * error when none is enabled, and then writes each simulated fix into the result text.
 */
package map.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import common.apkinfo.SpinnerItem;
import icar.app.ECM.HCXY.R;

@RunWith(RobolectricTestRunner.class)
public class LocationDialogTest {
    Activity activity;
    LocationDialog dialog;
    /**
     * The listener calls in the order they came, each as "saved <tag>" or "cancelled <tag>", so
     * one string comparison checks both order and count.
     */
    ArrayList<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The options give only the precision "FINE"; the distance spinner's "10" checked below is
        // what the dialog picks when the options give none.
        dialog = new LocationDialog(activity, LocationOptions.create("FINE"), "Locate", new CallbackListener() {
            @Override
            public void onAdded(Object data) { told.add("saved " + data); }
            @Override
            public void onRemoved(Object data) { told.add("cancelled " + data); }
        }, "map1");
        dialog.show();
        // Idling the main looper runs the layout and the selection callbacks that show() posts, so
        // the spinners hold their values before any test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selects the item whose SpinnerItem value matches; with no match the selection stays as it
     * was. The idle lets the dialog's selection listeners run, and those are what enable Save.
     */
    static void select(Spinner s, String value) {
        for (int i = 0; i < s.getCount(); i++)
            if (((SpinnerItem) s.getItemAtPosition(i)).value.equals(value)) s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheCallersSettingsSavesAnEditAndTellsTheCaller() {
        Spinner solution = dialog.findViewById(R.id.dlg_location_solution);
        Spinner distance = dialog.findViewById(R.id.dlg_location_distance);
        Button save = dialog.findViewById(R.id.dlg_location_btn_save);
        assertEquals("FINE", ((SpinnerItem) solution.getSelectedItem()).value);
        assertEquals("10", ((SpinnerItem) distance.getSelectedItem()).value);
        // Save is shown but disabled while the settings still equal the caller's.
        assertTrue(save.isShown() && !save.isEnabled());

        select(solution, "CUSTOM");
        select(distance, "100");
        assertTrue(save.isEnabled());
        save.performClick();
        assertEquals("[saved map1]", told.toString());
        // Saving stores the edit: the solution "CUSTOM" becomes LocateMode.CUSTOM and the distance
        // "100" becomes a maxAge of 100.
        assertEquals(LocateMode.CUSTOM, dialog.getSettings().precision);
        assertEquals(100, dialog.getSettings().maxAge);

        // Cancel after a save still reports to the caller, as a second entry after the saved one.
        dialog.findViewById(R.id.dlg_location_btn_cancel).performClick();
        assertEquals("[saved map1, cancelled map1]", told.toString());
    }

    @Test
    public void testRunShowsTheFixesOfTheChosenProvider() {
        LocationManager lm = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        TextView result = dialog.findViewById(R.id.dlg_location_result);
        // With every provider disabled the Test button has nothing to listen to and shows the
        // provider error string.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        dialog.findViewById(R.id.dlg_location_btn_test).performClick();
        assertEquals(activity.getString(R.string.error_location_provider), result.getText().toString());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        dialog.findViewById(R.id.dlg_location_btn_test).performClick();
        // The text is passed as the assertion's message so a failure shows what the dialog wrote.
        assertTrue(result.getText().toString(), result.getText().toString().contains(LocationManager.GPS_PROVIDER));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(113.26);
        fix.setLatitude(23.13);
        fix.setAccuracy(8);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix is written with six decimals, longitude first, and the accuracy in whole metres:
        // 113.26 and 23.13 with accuracy 8 read "113.260000, 23.130000 (8 m)".
        assertTrue(result.getText().toString(), result.getText().toString().contains("113.260000, 23.130000 (8 m)"));
    }
}
