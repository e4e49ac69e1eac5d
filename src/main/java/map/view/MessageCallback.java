/*
 * Turns an ActionDialog choice into a command: the tag of the selected Record is posted as message
 * 200 to the map view.
 */
package map.view;

import common.apkinfo.Record;

class MessageCallback implements CallbackListener{
	final MapView mapView;
	
	MessageCallback(MapView mapView){
		this.mapView = mapView;
	}
	
	@Override
	public void onAdded(Object sender) {
		if (sender != null) {
			// The sender must be the dialog itself, so this listener has to be registered with the
			// dialog passed as the data argument of setListener.
			Record item = ((ActionDialog)sender).getSelected();
			
			if (item != null) {
				ActionItem command = (ActionItem)item.tag;
				
				if (command != null) {
					mapView.postSimpleMessage(200, command, 0);
				}
			}
		}
	}

	@Override
	public void onRemoved(Object sender) {
		
	}
}
