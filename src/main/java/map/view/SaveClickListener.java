/*
 * Handles the Save button. It stores the current choices in the dialog, then reports an addition
 * through the callback if one exists. The dialog stays open.
 */
package map.view;

import android.view.View;

class SaveClickListener implements View.OnClickListener
{
    final LocationDialog dialog;

    SaveClickListener(LocationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.saveSettings();
        if (dialog.callback != null)
        {
            dialog.callback.onAdded(dialog.callbackData);
        }
    }
}
