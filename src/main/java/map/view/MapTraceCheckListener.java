/*
 * Any change to the map-trace checkbox enables Save. Its checked state is only read later, by
 * saveSettings.
 */
package map.view;

import android.widget.CompoundButton;

class MapTraceCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final LocationDialog dialog;

    MapTraceCheckListener(LocationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        dialog.setSaveEnabled(true);
    }
}
