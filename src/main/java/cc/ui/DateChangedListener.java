/*
 * Date picker callback for DateTimeDialog. It writes the picked date into the owner's dateText and
 * refreshes the owner's title from getDisplayText.
 */
package cc.ui;

import android.widget.DatePicker;

////////////////////////////////////////////////////////
/**
 * 日期改变委托
 */
class DateChangedListener implements DatePicker.OnDateChangedListener
{
	//////////////////////////////////////////////////////////////////
	final DateTimeDialog owner;
    
	DateChangedListener(DateTimeDialog owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
        // The picker's month is zero-based, so one is added, and month index 0 prints as "01".
        // %04d pads the year to four digits, and %02d pads the month and day to two.
        owner.dateText = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
        owner.setTitleText(owner.getDisplayText());
	}
}
