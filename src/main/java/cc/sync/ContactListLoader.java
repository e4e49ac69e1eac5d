/*
 * Runs off the UI thread and builds a whole picker page as one entity string, one row per phone
 * number. Each row is a clickable Rect with a Text inside it and an HLine under it. The page is
 * sent to the view's initialize action in a single Form.SetViewValue request.
 */
package cc.sync;

import common.apkinfo.Contact;
import common.apkinfo.NamedValue;
import common.apkinfo.PhoneNumber;
import common.apkinfo.RequestSender;

import java.util.ArrayList;

/**
 * App.SelectContactsInit: reads the phone's contacts and fills the contact picker view named by
 * value; a click on a number sends the share text to it (App.SendShareSM).
 */
class ContactListLoader extends Thread
{
	final ChatHelper owner;
	final String viewName;

	ContactListLoader(ChatHelper owner, String viewName)
	{
		this.owner = owner;
		this.viewName = viewName;
	}

	@Override
	public void run()
	{
		// Nothing is loaded without an activity, a controller or a view name.
		if (AppClient.mainActivity == null || AppClient.mainLogic == null || viewName == null || viewName.length() == 0)
			return;
		RequestSender sender = AppClient.mainLogic.getSender();
		ArrayList list = Contact.queryContacts(AppClient.mainActivity, null, null);
		StringBuilder sb = new StringBuilder(4096);
		// This header makes the string a Contacts content page; each entity that follows ends with
		// [!entity!].
		sb.append("type='KEYWORDS';PageType='Content';PageId='Contacts';[!entity!]");
		int n = 0;
		for (Object o : list)
		{
			Contact c = (Contact) o;
			if (c.phones == null)
				continue;
			// Attribute values sit in single quotes, so quotes in a name become backticks; a
			// contact with no name gets an empty title.
			String title = c.displayName != null ? c.displayName.replace('\'', '`') : "";
			for (PhoneNumber p : c.phones)
			{
				// n counts rows across all contacts. The first rect sits at LEFT_TOP and each
				// later one sits under the line before it; for example, n=2 gives rc2 at
				// BELOW_LEFT:line1.
				sb.append(String.format("type='Rect';id='rc%d';layout='%s';width='PERCENT,100';height='UNIT,3.6';showPressed='true';OnClicked='[!action!][!action!]App.SendShareSM[!action!]%s[!action!][!action!][!action!]';[!entity!]",
						n, n == 0 ? "LEFT_TOP" : String.format("BELOW_LEFT:line%d", n - 1), p.number));
				sb.append(String.format("type='Text';layout='LEFT_MIDDLE:rc%d';sizes='NORMAL,0,0';colors='0xE0101010,0';text='%s  %s %s';[!entity!]",
						n, title, p.label, p.number));
				sb.append(String.format("type='HLine';id='line%d';layout='BELOW_LEFT:rc%d';width='PERCENT,100';sizes='1';colors='0x40000000';[!entity!]", n, n));
				n++;
			}
		}
		// Sent even when no contact has a phone, which leaves a page with only its header.
		sender.send("Form.SetViewValue", 0, 0, new NamedValue(String.format("%s::#action#view.initialize", viewName), sb.toString()), 0, AppClient.mainLogic.host);
	}
}
