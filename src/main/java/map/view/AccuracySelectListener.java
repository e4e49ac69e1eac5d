/*
 * Forwards each item selection on the accuracy spinner to the owning LocationDialog, which reads
 * the selected item itself. Clearing the selection changes nothing.
 */
package map.view;

import android.view.View;
import android.widget.AdapterView;

class AccuracySelectListener implements AdapterView.OnItemSelectedListener
{
    final LocationDialog dialog;

    AccuracySelectListener(LocationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        dialog.onAccuracySelected(parent, position);
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {

    }
}
