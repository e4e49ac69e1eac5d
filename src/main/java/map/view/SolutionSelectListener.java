/*
 * Forwards each item selection on the preset-mode spinner to the owning LocationDialog, which
 * reads the selected item itself. Clearing the selection changes nothing.
 */
package map.view;

import android.view.View;
import android.widget.AdapterView;

class SolutionSelectListener implements AdapterView.OnItemSelectedListener
{
    final LocationDialog dialog;

    SolutionSelectListener(LocationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        dialog.onSolutionSelected(parent, position);
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {

    }
}
