/*
 * Pairs a view element with the page id it came from and hands out its Android view for the two
 * element types that have one.
 */
package cc.ui;

import android.view.View;

import common.ui.view.EditField;
import common.ui.view.ViewElement;
import common.ui.view.NativeViewElement;

public class ControlHolder {
	
	final ControlPanel owner;
	
	public String tag;
	
	public ViewElement item;
	
	public ControlHolder(ControlPanel owner, String tag, ViewElement item) {
		this.owner = owner;
		this.tag = tag;
		this.item = item;
	}
	
	public View getView() {
		View view = null;
		if(item != null) {
			switch(item.getType()) {
			case VIEW:
				view = ((NativeViewElement) item).getView();
				break;
			case EDIT:
				view = ((EditField) item).getView();
				break;
			}
		}
		// Null for a null item or for any other element type.
		return view;
	}

}
