/*
 * Routes a dialog button's click, taken from its ActionTag, to the owning BaseDialog first; only
 * when the dialog does not handle it is it sent to the callback.
 */
package cc.ui;

import android.view.View;
import android.widget.Button;

import common.apkinfo.Result;

class ButtonClickListener implements View.OnClickListener {
	
	final BaseDialog owner;
	
	ButtonClickListener(BaseDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
    	try {
    		Button btn = (Button) v;
    		ActionTag tagObj = (ActionTag) btn.getTag();
        	if(tagObj != null && tagObj.tag != null) {
        		if(!owner.handleAction(tagObj.tag, tagObj.data) && owner.callback != null) { 
	        		Result result = owner.callback.send(tagObj.tag, 0, 0L, tagObj.data, 0L, owner.callbackArg);
	        		// The dialog closes only on a non-null result that is not cancelled.
	        		if(result != null && !result.cancelled) {
	        			owner.dismiss();
	        		}
        		}
        	}
    	}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
