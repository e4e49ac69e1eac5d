/*
 * Holds one server notice; isValid requires a non-empty title, and the sound defaults to
 * "VIBRATE".
 */
package sync;

public class Notice {
	final NoticeSyncThread owner;
    public String title;
    public String text;
    public int sysId;
    public String defaultSound;
    public String action;
 
    public Notice(NoticeSyncThread owner) {
    	this.owner = owner;
        title = "";
        text = "";
        sysId = 0;
        defaultSound = "VIBRATE";
        action = "";
    }
    
    public boolean isValid() {
    	return title != null && title.length() > 0;
    }
}
