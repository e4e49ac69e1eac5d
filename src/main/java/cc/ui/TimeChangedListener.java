/*
 * Time picker callback for DateTimeDialog. It stores the picked time in the owner's timeText and
 * refreshes the title from getDisplayText.
 */
package cc.ui;

import android.widget.TimePicker;

////////////////////////////////////////////////////////
/**
 * 时间改变委托
 */
class TimeChangedListener implements TimePicker.OnTimeChangedListener
{
	//////////////////////////////////////////////////////////////////
	final DateTimeDialog owner;
    
	TimeChangedListener(DateTimeDialog owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) 
	{
		// Both parts are zero-padded, so hour 9 and minute 5 give "09:05".
		owner.timeText = String.format("%02d:%02d", hourOfDay, minute);
    	owner.setTitleText(owner.getDisplayText());
	}
}
