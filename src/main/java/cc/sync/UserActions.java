/*
 * Shared static entries for the user contact-id, user location and car location actions, reused by
 * each WebActionDispatcher table.
 */
package cc.sync;

public class UserActions {
	public static ActionEntry contactsIds = new ActionEntry("User.GetUserContactsIds", new ContactsIdsProvider());
	public static ActionEntry userLocation = new ActionEntry("User.GetUserLocation", new UserLocationProvider());
	public static ActionEntry carLocation = new ActionEntry("User.GetCarLocation", new CarLocationProvider());
}
