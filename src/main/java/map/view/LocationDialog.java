/*
 * A dialog for choosing and testing location settings: a preset mode, four detail spinners
 * (accuracy, power, update interval, minimum distance) and two map checkboxes. onCreate fills the
 * spinners from a working copy of LocationOptions and wires each widget to a small listener class.
 * Those listeners call back into package-visible methods here, which update the copy and enable
 * Save. The test button starts or stops location updates through the static helpers, which other
 * code can also call directly. Save rebuilds the settings from the spinners, Cancel dismisses, and
 * onStop also removes any running updates.
 */
package map.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import common.apkinfo.DateTime;
import common.apkinfo.SpinnerItem;
import icar.app.ECM.HCXY.R;

public class LocationDialog extends Dialog
{
    /**
     * Working copy edited by the spinner listeners and replaced by saveSettings. It is a separate
     * object from the one passed to the constructor, so the caller's options are not written here.
     */
    private LocationOptions settings = null;
    private String providerName = null;
    /**
     * Holds Ready or Locating during use and decides what toggleLocating does next.
     */
    private LocatingState state;
    /**
     * One instance, created in the constructor, is used both to register and to remove updates.
     * removeUpdates matches by listener, so the two must be the same object.
     */
    private LocationListener locationListener = null;
    private int backgroundColor;
    /**
     * Package-visible so the Save and Cancel listeners can report to the caller, handing
     * callbackData back unchanged.
     */
    CallbackListener callback = null;
    Object callbackData = null;
    private String title = null;
    private boolean saveVisible = false;
    private boolean saveEnabled = false;
    /**
     * Checkbox states: onCreate restores them into the widgets and saveSettings captures them
     * again.
     */
    private boolean mapLocationChecked;
    private boolean mapTraceChecked = false;

    private TextView titleView = null;
    private TextView resultView = null;
    private TextView solutionLabel = null;
    private TextView accuracyLabel = null;
    private TextView powerLabel = null;
    private TextView intervalLabel = null;
    private TextView distanceLabel = null;

    private Spinner solutionSpinner = null;
    private Spinner accuracySpinner = null;
    private Spinner powerSpinner = null;
    private Spinner intervalSpinner = null;
    private Spinner distanceSpinner = null;

    private Button gpsButton = null;
    private Button testButton = null;
    private Button saveButton = null;
    private Button cancelButton = null;

    private ProgressBar progressBar = null;
    private CheckBox mapLocationCheck = null;
    /**
     * Package-visible so MapLocationCheckListener can enable trace only while map location is
     * checked.
     */
    CheckBox mapTraceCheck = null;

    protected LocationDialog() { super(null); }

    /**
     * Opens with a copy of settings. Save is shown only when there is a callback to tell; a test
     * run shows each fix it gets in the result line.
     */
    public LocationDialog(Context context, LocationOptions settings, String title, CallbackListener callback, Object data)
    {
        super(context, R.style.dialog);
        // create builds the preset for the precision name. The four detail values are then copied
        // over, so the copy matches the caller's values even where they differ from the preset.
        this.settings = LocationOptions.create(settings.precision.name());
        this.settings.priority = settings.priority;
        this.settings.accuracy = settings.accuracy;
        this.settings.timeoutSec = settings.timeoutSec;
        this.settings.maxAge = settings.maxAge;
        this.title = title;
        this.callback = callback;
        this.callbackData = data;
        // stopLocating checks this flag again, so ending a test run never brings back a Save
        // button that was hidden from the start.
        this.saveVisible = callback != null;
        this.state = LocatingState.Ready;
        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Prints longitude before latitude with six decimals, and accuracy rounded to
                // whole meters, e.g. "[time] 121.500000, 31.200000 (12 m)".
                resultView.setText(String.format("[%s] %.6f, %.6f (%.0f m)", DateTime.now().formatTimeOnly(),
                        location.getLongitude(), location.getLatitude(), location.getAccuracy()));
            }
            @Override
            public void onProviderDisabled(String provider) {}
            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        // The layout is set here so that onCreate can look up its views.
        setContentView(R.layout.dlg_location);
    }

    public LocationOptions getSettings()
    {
        return settings;
    }

    /**
     * Returns the chosen provider name, or null when there is no location service, no settings, no
     * enabled provider matching the criteria, or an exception before a provider is picked. With a
     * null handler the name is still returned, but no updates are requested.
     */
    public static String startLocationUpdates(Context context, LocationOptions settings, LocationListener handler)
    {
        String providerName = null;
        try
        {
            LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null || settings == null)
            {
                return providerName;
            }
            // settings.priority carries a Criteria accuracy constant and settings.accuracy carries
            // a Criteria power constant, the same values the accuracy and power spinners hold.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(settings.priority);		// criteria.ACCURACY_COARSE or .ACCURACY_FINE
            criteria.setPowerRequirement(settings.accuracy);// criteria.POWER_LOW, .POWER_MEDIUM or HIGH
            // Altitude is requested only with fine accuracy, so coarse criteria can match
            // providers that lack it.
            criteria.setAltitudeRequired(settings.priority == Criteria.ACCURACY_FINE);
            criteria.setCostAllowed(true);
            criteria.setSpeedRequired(false);
            criteria.setBearingRequired(false);
            // Passing true limits the choice to providers that are currently enabled.
            final String bestProvider = manager.getBestProvider(criteria, true);
            Log.w("StartLocating", String.format("getBestProvider return %s", bestProvider));

            providerName = bestProvider;
            if (providerName == null || handler == null) return providerName;

            // timeoutSec becomes the minimum time between updates in milliseconds, e.g. 30 s gives
            // 30000 ms. maxAge is passed as the minimum distance in meters.
            final int minTime = settings.timeoutSec * 1000;
            manager.requestLocationUpdates(providerName, minTime, settings.maxAge, handler);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return providerName;
    }

    /**
     * Returns true when a location service exists, the handler is non-null and removeUpdates
     * completes. This holds whether or not the handler was ever registered.
     */
    public static boolean removeLocationUpdates(Context context, LocationListener handler)
    {
        try
        {
            LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null || handler == null) return false;

            manager.removeUpdates(handler);    // Remove requestLocationUpdates procedure.
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Called by SolutionSelectListener. For a preset mode it locks the four detail spinners and
     * moves them to the preset's values. CUSTOM unlocks them and keeps their current values. The
     * working copy's detail fields change only through those spinners' own listeners or through
     * saveSettings, not here.
     */
    boolean onSolutionSelected(final AdapterView parent, int position)
    {
        try
        {
            final SpinnerItem item = (SpinnerItem)parent.getSelectedItem();
            if (item == null || settings == null) return false;

            LocateMode mode = LocationOptions.parsePrecision(item.value);
            Log.v(this.getClass().getSimpleName(), String.format("solution = %s", mode.toString()));
            // This local shadows the field. It is a fresh preset, used only to read default values
            // and to compare precision.
            final LocationOptions settings = LocationOptions.create(mode.name());

            switch(mode)
            {
                case CUSTOM:
                    setSpinnersEnabled(true);
                    break;
                default:
                    setSpinnersEnabled(false);
                    // Preset values are matched as strings against the spinner item values. If no
                    // item matches, selectSpinnerValue leaves that spinner where it was.
                    selectSpinnerValue(accuracySpinner,  String.valueOf(settings.priority));
                    selectSpinnerValue(powerSpinner,     String.valueOf(settings.accuracy));
                    selectSpinnerValue(intervalSpinner,  String.valueOf(settings.timeoutSec));
                    selectSpinnerValue(distanceSpinner,  String.valueOf(settings.maxAge));
                    break;
            }

            // Compares against the working copy's precision, which this method never updates. Any
            // mode other than the one the copy holds enables Save, e.g. a FINE copy with COARSE
            // chosen.
            if (settings.precision != this.settings.precision) setSaveEnabled(true);

            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the chosen Criteria accuracy in settings.priority. Re-selecting the current value
     * returns true without enabling Save. A non-numeric item value throws inside the try, so the
     * method returns false.
     */
    final boolean onAccuracySelected(final AdapterView parent, int position)
    {
        try
        {
            final SpinnerItem item = (SpinnerItem)parent.getSelectedItem();
            if (item == null || settings == null) return false;

            int accuracy = Integer.valueOf(item.value);
            Log.v(this.getClass().getSimpleName(), String.format("accuracy = %d", accuracy));
            if (accuracy == settings.priority) return true;
            settings.priority = accuracy;
            setSaveEnabled(true);
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern as onAccuracySelected, writing the chosen power constant into
     * settings.accuracy.
     */
    final boolean onPowerSelected(final AdapterView parent, int position)
    {
        try
        {
            final SpinnerItem item = (SpinnerItem)parent.getSelectedItem();
            if (item == null || settings == null) return false;

            int power = Integer.valueOf(item.value);
            if (power == settings.accuracy) return true;

            settings.accuracy = power;
            setSaveEnabled(true);
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern, writing the interval in seconds into timeoutSec. startLocationUpdates later
     * multiplies it by 1000.
     */
    final boolean onIntervalSelected(final AdapterView parent, int position)
    {
        try
        {
            final SpinnerItem item = (SpinnerItem)parent.getSelectedItem();
            if (item == null || settings == null) return false;

            int interval = Integer.valueOf(item.value);
            if (interval == settings.timeoutSec) return true;

            settings.timeoutSec = interval;
            setSaveEnabled(true);
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern, writing the distance in meters into maxAge. startLocationUpdates passes it on
     * as the minimum distance between updates.
     */
    final boolean onDistanceSelected(final AdapterView parent, int position)
    {
        try
        {
            final SpinnerItem item = (SpinnerItem)parent.getSelectedItem();
            if (item == null || settings == null) return false;

            int distance = Integer.valueOf(item.value);
            if (distance == settings.maxAge) return true;

            settings.maxAge = distance;
            setSaveEnabled(true);
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Called by the test button. From Ready it starts a run and becomes Locating only if a
     * provider was found. From Locating it stops the run, resets the button, progress bar and
     * result text, and becomes Ready only if the updates were removed. Done is left alone.
     */
    final boolean toggleLocating()
    {
        try
        {
            final Resources resources = getContext().getResources();
            switch (state)
            {
                case Ready:
                    // If no provider is found the state stays Ready, so the next click tries
                    // again.
                    if (startLocating()) state = LocatingState.Locating;
                    break;
                case Locating:
                    if (stopLocating())
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                        testButton.setText(resources.getString(R.string.start_locating));
                        resultView.setText("");
                        state = LocatingState.Ready;
                    }
                    break;
                case Done: break;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the mode from the solution spinner rather than from settings to decide whether the
     * detail spinners are CUSTOM and may be toggled.
     */
    private boolean startLocating()
    {
        try
        {
            final Resources resources = getContext().getResources();
            final LocateMode mode = LocationOptions.parsePrecision(((SpinnerItem)solutionSpinner.getSelectedItem()).value);
            providerName = startLocationUpdates(getContext(), settings, locationListener);
            // With no provider the error is shown and the controls are left usable, so the user
            // can change settings or open GPS settings and retry.
            if (providerName == null)
            {
                resultView.setText(resources.getString(R.string.error_location_provider));
                progressBar.setVisibility(View.INVISIBLE);
                solutionSpinner.setEnabled(true);
                if (mode == LocateMode.CUSTOM) setSpinnersEnabled(true);
            }
            else
            {
                // While updates run, Save, Cancel, the checkboxes and the choice spinners are
                // locked so settings cannot change under an active request. stopLocating unlocks
                // them again.
                testButton.setText(resources.getString(R.string.stop_locating));
                saveButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                mapLocationCheck.setEnabled(false);
                mapTraceCheck.setEnabled(false);
                // Shows the start time and the provider on two lines until the first fix replaces
                // the text.
                resultView.setText(String.format("%s: [%s]\n%s: %s", resources.getString(R.string.start_locating), DateTime.now().formatTimeOnly(), resources.getString(R.string.location_provider), providerName));
                progressBar.setVisibility(View.VISIBLE);
                solutionSpinner.setEnabled(false);
                if (mode == LocateMode.CUSTOM) setSpinnersEnabled(false);
                return true;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Restores only the controls that startLocating locked. The button text, progress bar and
     * state are reset by toggleLocating, so a call from onStop leaves state as it was. Because
     * removal succeeds whether or not a run was active, the controls are unlocked either way.
     */
    private boolean stopLocating()
    {
        try
        {
            final boolean removed = removeLocationUpdates(getContext(), locationListener);
            if (removed)
            {
                mapLocationCheck.setEnabled(true);
                // Trace is enabled again only while map location is checked, matching
                // MapLocationCheckListener.
                if (mapLocationCheck.isChecked()) mapTraceCheck.setEnabled(true);
                // Save comes back only if it was visible when the dialog opened.
                if (saveVisible) saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                final LocateMode mode = LocationOptions.parsePrecision(((SpinnerItem) solutionSpinner.getSelectedItem()).value);
                solutionSpinner.setEnabled(true);
                if (mode == LocateMode.CUSTOM) setSpinnersEnabled(true);
                return true;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            final Context context = getContext();
            final Resources resources = context.getResources();
            findViewById(R.id.dlg_location_view).setBackgroundColor(backgroundColor);

            titleView = (TextView)findViewById(R.id.dlg_location_title);
            // Without a title, the text from the layout stays.
            if (title != null) titleView.setText(title);
            resultView = (TextView)findViewById(R.id.dlg_location_result);
            solutionLabel = (TextView)findViewById(R.id.dlg_location_solution_label);
            accuracyLabel = (TextView)findViewById(R.id.dlg_location_accuray_label);
            powerLabel = (TextView)findViewById(R.id.dlg_location_power_label);
            intervalLabel = (TextView)findViewById(R.id.dlg_location_interval_label);
            distanceLabel = (TextView)findViewById(R.id.dlg_location_distance_label);

            progressBar = (ProgressBar)findViewById(R.id.dlg_location_progress);
            progressBar.setVisibility(View.INVISIBLE);
            mapTraceCheck = (CheckBox)findViewById(R.id.dlg_location_check_maptrace);
            // Restores the stored checkbox states. Trace can only be toggled while map location is
            // checked.
            mapTraceCheck.setChecked(mapTraceChecked);
            mapTraceCheck.setEnabled(mapLocationChecked);
            // The listeners are attached after setChecked, so restoring the stored states does not
            // by itself enable Save.
            mapTraceCheck.setOnCheckedChangeListener(new MapTraceCheckListener(this));
            mapLocationCheck = (CheckBox)findViewById(R.id.dlg_location_check_maplocation);
            mapLocationCheck.setChecked(mapLocationChecked);
            mapLocationCheck.setOnCheckedChangeListener(new MapLocationCheckListener(this));

            solutionSpinner = (Spinner)findViewById(R.id.dlg_location_solution);
            // Each item pairs a label with the value string that fillSpinner and
            // selectSpinnerValue match against. Here the value is the LocateMode name; in the
            // other spinners it is a Criteria constant or a count of seconds or meters.
            SpinnerItem[] modeItems = {
                new SpinnerItem(resources.getString(R.string.coarse),      String.valueOf(LocateMode.COARSE)),
                new SpinnerItem(resources.getString(R.string.fine),        String.valueOf(LocateMode.FINE)),
                new SpinnerItem(resources.getString(R.string.navigation),  String.valueOf(LocateMode.NAVIGATION)),
                new SpinnerItem(resources.getString(R.string.custom),      String.valueOf(LocateMode.CUSTOM))
            };
            fillSpinner(solutionSpinner, modeItems, String.valueOf(settings.precision), resources.getString(R.string.location_solution_label));
            solutionSpinner.setOnItemSelectedListener(new SolutionSelectListener(this));

            accuracySpinner = (Spinner)findViewById(R.id.dlg_location_accuray);
            SpinnerItem[] accuracyItems = {
                new SpinnerItem(resources.getString(R.string.coarse), String.valueOf(Criteria.ACCURACY_COARSE)),
                new SpinnerItem(resources.getString(R.string.fine),   String.valueOf(Criteria.ACCURACY_FINE))
            };
            fillSpinner(accuracySpinner, accuracyItems, String.valueOf(settings.priority), resources.getString(R.string.location_accuracy_label));
            accuracySpinner.setOnItemSelectedListener(new AccuracySelectListener(this));

            powerSpinner = (Spinner)findViewById(R.id.dlg_location_power);
            SpinnerItem[] powerItems = {
                new SpinnerItem(resources.getString(R.string.low),      String.valueOf(Criteria.POWER_LOW)),
                new SpinnerItem(resources.getString(R.string.medium),   String.valueOf(Criteria.POWER_MEDIUM)),
                new SpinnerItem(resources.getString(R.string.high),     String.valueOf(Criteria.POWER_HIGH))
            };
            fillSpinner(powerSpinner, powerItems, String.valueOf(settings.accuracy), resources.getString(R.string.location_power_label));
            powerSpinner.setOnItemSelectedListener(new PowerSelectListener(this));

            intervalSpinner = (Spinner)findViewById(R.id.dlg_location_interval);
            // Values are in seconds, so the one-minute item stores 60 and the thirty-minute item
            // stores 1800.
            SpinnerItem[] intervalItems = {
                new SpinnerItem(String.format("1%s", resources.getString(R.string.second)), String.valueOf(1)),
                new SpinnerItem(String.format("3%s", resources.getString(R.string.second)), String.valueOf(3)),
                new SpinnerItem(String.format("5%s", resources.getString(R.string.second)), String.valueOf(5)),
                new SpinnerItem(String.format("10%s", resources.getString(R.string.second)), String.valueOf(10)),
                new SpinnerItem(String.format("15%s", resources.getString(R.string.second)), String.valueOf(15)),
                new SpinnerItem(String.format("30%s", resources.getString(R.string.second)), String.valueOf(30)),
                new SpinnerItem(String.format("1%s", resources.getString(R.string.minute)), String.valueOf(60)),
                new SpinnerItem(String.format("3%s", resources.getString(R.string.minute)), String.valueOf(180)),
                new SpinnerItem(String.format("5%s", resources.getString(R.string.minute)), String.valueOf(300)),
                new SpinnerItem(String.format("15%s", resources.getString(R.string.minute)), String.valueOf(900)),
                new SpinnerItem(String.format("30%s", resources.getString(R.string.minute)), String.valueOf(1800))
            };
            fillSpinner(intervalSpinner, intervalItems, String.valueOf(settings.timeoutSec), resources.getString(R.string.location_interval_label));
            intervalSpinner.setOnItemSelectedListener(new IntervalSelectListener(this));

            distanceSpinner = (Spinner)findViewById(R.id.dlg_location_distance);
            // Values are in meters and go straight into maxAge.
            SpinnerItem[] distanceItems = {
                new SpinnerItem(String.format("1%s", resources.getString(R.string.meter)), String.valueOf(1)),
                new SpinnerItem(String.format("3%s", resources.getString(R.string.meter)), String.valueOf(3)),
                new SpinnerItem(String.format("5%s", resources.getString(R.string.meter)), String.valueOf(5)),
                new SpinnerItem(String.format("10%s", resources.getString(R.string.meter)), String.valueOf(10)),
                new SpinnerItem(String.format("15%s", resources.getString(R.string.meter)), String.valueOf(15)),
                new SpinnerItem(String.format("30%s", resources.getString(R.string.meter)), String.valueOf(30)),
                new SpinnerItem(String.format("50%s", resources.getString(R.string.meter)), String.valueOf(50)),
                new SpinnerItem(String.format("100%s", resources.getString(R.string.meter)), String.valueOf(100)),
                new SpinnerItem(String.format("300%s", resources.getString(R.string.meter)), String.valueOf(300)),
                new SpinnerItem(String.format("500%s", resources.getString(R.string.meter)), String.valueOf(500)),
                new SpinnerItem(String.format("1000%s", resources.getString(R.string.meter)), String.valueOf(1000)),
                new SpinnerItem(String.format("3000%s", resources.getString(R.string.meter)), String.valueOf(3000)),
                new SpinnerItem(String.format("5000%s", resources.getString(R.string.meter)), String.valueOf(5000))
            };
            fillSpinner(distanceSpinner, distanceItems, String.valueOf(settings.maxAge), resources.getString(R.string.location_distance_label));
            distanceSpinner.setOnItemSelectedListener(new DistanceSelectListener(this));

            saveButton = (Button)findViewById(R.id.dlg_location_btn_save);
            // Save starts disabled. Any later change made through a listener enables it.
            saveButton.setEnabled(false);
            saveButton.setVisibility(saveVisible?View.VISIBLE:View.INVISIBLE);
            saveButton.setOnClickListener(new SaveClickListener(this));

            cancelButton = (Button)findViewById(R.id.dlg_location_btn_cancel);
            cancelButton.setOnClickListener(new CancelClickListener(this));

            testButton = (Button)findViewById(R.id.dlg_location_btn_test);
            testButton.setOnClickListener(new TestClickListener(this));

            gpsButton = (Button)findViewById(R.id.dlg_location_btn_gps);
            gpsButton.setOnClickListener(new GpsSettingsClickListener(this));

            // Also records saveEnabled as false, not only the button's state.
            setSaveEnabled(false);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop()
    {
        Log.i(this.getClass().getSimpleName(), "onStop()");

        // Removes location updates when the dialog stops, so a running test does not keep
        // receiving fixes after the dialog closes.
        stopLocating();

        super.onStop();
    }

    /**
     * Selects the first item whose value equals key ignoring case, e.g. key "fine" matches value
     * "FINE". With a null key or no match, no selection is set and the spinner shows its default
     * first item. Returns false only for a null spinner or null data.
     */
    private boolean fillSpinner(Spinner spinner, SpinnerItem[] data, String key, String promptText)
    {
        final int dataLength;
        int selectIndex = -1;
        boolean filled = false;
        if (spinner == null || data == null) return filled;

        dataLength = data.length;
        for(int i = 0; i < dataLength; i++)
        {
            SpinnerItem item = data[i];
            if (selectIndex < 0 && key != null && key.compareToIgnoreCase(item.value) == 0)
            {
                selectIndex = i;
            }
        }
        final ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this.getContext(), android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setPrompt(promptText);
        if (selectIndex >= 0) spinner.setSelection(selectIndex);
        filled = true;
        return filled;
    }

    private void setSpinnersEnabled(boolean enabled)
    {
        accuracySpinner.setEnabled(enabled);
        powerSpinner.setEnabled(enabled);
        intervalSpinner.setEnabled(enabled);
        distanceSpinner.setEnabled(enabled);
    }

    /**
     * Needs the ArrayAdapter that fillSpinner installed. Returns false and leaves the selection
     * unchanged when the key is null or no item matches.
     */
    private boolean selectSpinnerValue(Spinner spinner, String key)
    {
        boolean selected = false;
        if (spinner == null || key == null) return selected;

        ArrayAdapter<SpinnerItem> adapter = (ArrayAdapter<SpinnerItem>)spinner.getAdapter();
        final int dataCount = adapter.getCount();

        for(int i = 0; i < dataCount; i++)
        {
            SpinnerItem item = adapter.getItem(i);
            if (key.compareToIgnoreCase(item.value) == 0)
            {
                spinner.setSelection(i);
                return true;
            }
        }
        return selected;
    }

    /**
     * Can be called before onCreate has found the button; in that case only the flag is stored.
     */
    final void setSaveEnabled(boolean enabled)
    {
        saveEnabled = enabled;
        if (saveButton != null)
        {
            saveButton.setEnabled(enabled);
        }
    }

    /**
     * Rebuilds the working settings from what the spinners show, rather than from the copy the
     * listeners edited. It then captures both checkbox states and disables Save until the next
     * change.
     */
    final boolean saveSettings()
    {
        try
        {
            // Replaces the settings object, so a reference obtained earlier from getSettings keeps
            // the old values.
            settings = LocationOptions.create(LocationOptions.parsePrecision(((SpinnerItem) solutionSpinner.getSelectedItem()).value).name());
            settings.priority = Integer.valueOf(((SpinnerItem) accuracySpinner.getSelectedItem()).value);
            settings.accuracy = Integer.valueOf(((SpinnerItem) powerSpinner.getSelectedItem()).value);
            settings.timeoutSec = Integer.valueOf(((SpinnerItem) intervalSpinner.getSelectedItem()).value);
            settings.maxAge = Integer.valueOf(((SpinnerItem) distanceSpinner.getSelectedItem()).value);

            mapLocationChecked = mapLocationCheck.isChecked();
            mapTraceChecked = mapTraceCheck.isChecked();
            saveButton.setEnabled(false);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }
}
