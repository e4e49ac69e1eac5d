/*
 * Forwards each item selection on the distance spinner to the owning LocationDialog, which reads
 * the selected item itself. Clearing the selection changes nothing.
 */
package map.view;

import android.view.View;
import android.widget.AdapterView;

class DistanceSelectListener implements AdapterView.OnItemSelectedListener
{
    final LocationDialog dialog;

    DistanceSelectListener(LocationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        dialog.onDistanceSelected(parent, position);
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {

    }
}
