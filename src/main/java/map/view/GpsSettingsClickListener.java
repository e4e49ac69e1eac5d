/*
 * Opens the system location-source settings screen from the dialog's context, so the user can turn
 * location providers on. No dialog state is changed.
 */
package map.view;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class GpsSettingsClickListener implements View.OnClickListener
{
    final LocationDialog dialog;

    GpsSettingsClickListener(LocationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        dialog.getContext().startActivity(gpsIntent);
    }
}
