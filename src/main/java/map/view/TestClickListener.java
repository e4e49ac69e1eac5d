/*
 * Handles the test button. Each click asks the dialog to start or stop a test run, depending on
 * its current state.
 */
package map.view;

import android.view.View;

class TestClickListener implements View.OnClickListener
{
    final LocationDialog dialog;

    TestClickListener(LocationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.toggleLocating();
    }
}
