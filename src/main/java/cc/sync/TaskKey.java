/*
 * Identifies a pending timed task by its tag and key. Null values become empty strings, and
 * matches compares both fields case-insensitively, so null and "" match each other.
 */
package cc.sync;

class TaskKey {
	protected String tag;
	protected String key;
	
	final AppController owner;
	
	public TaskKey(AppController owner, String tag, String key) {
		this.owner = owner;
		this.tag = "";
		this.key = "";
		
		if (key==null) key = "";
		if (tag==null) tag = "";
		
		this.tag = tag;
		this.key = key;
	}
	
	public boolean matches(String tag, String key) {
		if (key==null) key = "";
		if (tag==null) tag = "";
		
		return (this.tag!=null && this.key!=null && this.tag.equalsIgnoreCase(tag) && this.key.equalsIgnoreCase(key));
	}
}
