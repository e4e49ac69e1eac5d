package cc.ui;

import android.view.View;

import common.ui.view.EditElement;
import common.ui.view.Element;
import common.ui.view.ViewElement;

/**
 * Pairs an element with the page id it came from; the view lives on the element, not in the
 * holder.
 */
public class ControlHolder {
	
	final ControlPanel owner;
	
	public String tag;
	
	public Element item;
	
	public ControlHolder(ControlPanel owner, String tag, Element item) {
		this.owner = owner;
		this.tag = tag;
		this.item = item;
	}
	
	/**
	 * Returns null when there is no item, no view yet, or the type is neither VIEW nor EDIT.
	 */
	public View getView() {
		View view = null;
		if(item != null) {
			switch(item.getType()) {
			case VIEW:
				view = ((ViewElement) item).getView();
				break;
			case EDIT:
				view = ((EditElement) item).getView();
				break;
			}
		}
		return view;
	}

}
