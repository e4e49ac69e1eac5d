/*
 * Reads contacts that have a phone number from the Android contacts provider, optionally filtered
 * by name and by number, into Contact objects with their PhoneNumber arrays. queryContacts runs
 * one query on the contacts table, sorted by localized display name, then one phone query per
 * contact keyed by its id, dropping repeated numbers. Any exception is printed and the contacts
 * gathered so far are returned.
 */
package common.apkinfo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

// 联系人
public class Contact
{
	public String displayName;
	public String id;
	public PhoneNumber[] phones; 
	
	// 通过类型获取标签
	public static String labelForType(int type)
	{
		// Maps a phone type code from the provider to a display label; a code not listed gives an
		// empty string.
		switch (type)
		{
		case 9:
			return "车载";
		case 10:
			return "公司首要";
		case 11:
			return "ISDN";
		case 17:
			return "工作手机";
		case 19:
			return "助理";
		case 1:
			return "家庭";
		case 2:
			return "手机";
		case 3:
			return "工作";
		case 4:
			return "工作传真";
		case 5:
			return "家庭传真";
		case 6:
			return "寻呼";
		case 7:
			return "其它";
		case 0:
			return "自定义";
		case 20:
			return "MMS";
		case 8:
			return "回叫";
		case 12:
			return "首要";
		case 13:
			return "其它传真";
		case 14:
			return "RADIO";
		case 15:
			return "电传";
		case 16:
			return "TTY TDD";
		}
		return "";
	}

	// 通过关键字查询联系人
	public static ArrayList queryContacts(Context context, String namefilter, String phoneFilter)
	{
		ArrayList list = new ArrayList(200);

		try
		{
			long t1 = System.currentTimeMillis();

			ContentResolver cr = context.getContentResolver();
			final String HAS_PHONE = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
			final String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
			final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
			final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
			final String TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;

			Cursor cs = null;

			// 查询联系人
			String[] arrCol1 = new String[]
			{ HAS_PHONE, ContactsContract.Contacts._ID, DISPLAY_NAME };
			String[] arrCol2 = new String[]
			{ NUMBER, TYPE };
			String ORDER_BY = DISPLAY_NAME + " COLLATE LOCALIZED";
			StringBuilder WHERE = new StringBuilder(256);
			String[] nameArgs = null;

			// Only contacts flagged as having a phone number are read.
			WHERE.append(String.format("%s!=0", HAS_PHONE));
			// 联系人姓名筛选
			if (namefilter != null && namefilter.length() > 0)
			{
				WHERE.append(String.format(" and %s like ?", DISPLAY_NAME));
				// The filter is passed as a bound argument wrapped in %, so "li" matches any name
				// containing li.
				nameArgs = new String[] { "%" + namefilter + "%" };
			}

			cs = cr.query(
					ContactsContract.Contacts.CONTENT_URI,
					arrCol1,
					WHERE.toString(),
					nameArgs, ORDER_BY);
			if (cs != null)
			{
				Contact contact = null;
				PhoneNumber phone = null;

				while (cs.moveToNext())
				{
					contact = new Contact();

					int columnId = cs.getColumnIndex(ContactsContract.Contacts._ID);
					contact.id = cs.getString(columnId);

					columnId = cs.getColumnIndex(DISPLAY_NAME);
					contact.displayName = cs.getString(columnId);

					// 查询电话
					WHERE.setLength(0);
					// The shared builder was cleared just before, so the phone query carries only
					// the contact id and the optional number clause, not the name clause.
					WHERE.append(String.format("%s=%s", CONTACT_ID, contact.id));
					String[] phoneArgs = null;
					// 号码筛选
					if (phoneFilter != null && phoneFilter.length() > 0)
					{
						WHERE.append(String.format(" and %s like ?", NUMBER));
						phoneArgs = new String[] { "%" + phoneFilter + "%" };
					}

					Cursor csPhone = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							arrCol2,
							WHERE.toString(),
							phoneArgs, null);

					if (csPhone != null)
					{
						ArrayList tempPhones = new ArrayList(2);
						// 提取电话
						while (csPhone.moveToNext())
						{
							phone = contact.newPhone();
							columnId = csPhone.getColumnIndex(NUMBER);
							phone.number = csPhone.getString(columnId);

							columnId = csPhone.getColumnIndex(TYPE);
							phone.type = csPhone.getInt(columnId);
							phone.label = labelForType(phone.type);

							// 未添加过
							boolean hasAdded = false;
							// Numbers are compared as exact strings, so one number stored with
							// different spacing is kept twice.
							for (Object c : tempPhones)
							{
								if (((PhoneNumber) c).number.equals(phone.number))
								{
									hasAdded = true;
									break;
								}
							}
							if (!hasAdded) tempPhones.add(phone);
						}

						// Closed before the next contact row is read, so only one phone cursor is
						// open at a time.
						csPhone.close();
						int phoneCount = tempPhones.size();
						// When no number matches the phone filter, the contact is left out;
						// without a filter, phones may stay null.
						if (phoneCount > 0)
						{
							contact.phones = new PhoneNumber[phoneCount];
							for (int i = 0; i < phoneCount; i++)
								contact.phones[i] = (PhoneNumber) tempPhones.get(i);
						}

						// 加入到主结果
						if (phoneCount > 0 || phoneArgs == null)
							list.add(contact);
					}
				}
				cs.close();
			}

			long t2 = System.currentTimeMillis();

			// Logs the contact count and the elapsed milliseconds of the whole query.
			Log.i("Contact", String.format("QueryContacts : count=%d, %,d ms", list.size(), t2 - t1));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return list;
	}

	// 新建一个电话号码
	public PhoneNumber newPhone()
	{
		// The new phone keeps this contact as its owner but is not added to phones; queryContacts
		// collects phones itself.
		return new PhoneNumber(this);
	}

}
