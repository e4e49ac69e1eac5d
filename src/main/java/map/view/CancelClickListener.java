/*
 * Handles the Cancel button. It closes the dialog first, then reports a removal with the dialog's
 * callback data if a callback was supplied.
 */
package map.view;

import android.view.View;

class CancelClickListener implements View.OnClickListener
{
    final LocationDialog dialog;

    CancelClickListener(LocationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.dismiss();
        if (dialog.callback != null)
        {
            dialog.callback.onRemoved(dialog.callbackData);
        }
    }
}
