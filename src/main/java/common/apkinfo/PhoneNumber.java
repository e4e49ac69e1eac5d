/*
 * One phone entry: label, number, type code and owning contact.
 */
package common.apkinfo;

public class PhoneNumber 
{
	public String label;
	public String number;
	public int type;
	final Contact owner;
 
	public PhoneNumber( Contact contact)
	{
		owner = contact;
	}
	
}
