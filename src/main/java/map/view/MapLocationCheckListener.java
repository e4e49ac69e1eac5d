/*
 * Any change to the map-location checkbox enables Save. Trace can only be toggled while map
 * location is checked, since unchecking it disables the trace checkbox.
 */
package map.view;

import android.widget.CompoundButton;

class MapLocationCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final LocationDialog dialog;

    MapLocationCheckListener(LocationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        dialog.setSaveEnabled(true);
        if (dialog.mapTraceCheck != null) dialog.mapTraceCheck.setEnabled(isChecked);
    }
}
