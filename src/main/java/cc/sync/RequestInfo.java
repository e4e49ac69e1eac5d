/*
 * Holds one configured request entry, which counts as usable only when both its key and its url
 * are set.
 */
package cc.sync;

import common.apkinfo.ActionItem;

public class RequestInfo
{
	public String key;
	public String description = null;
	public String note = null;
	public String remark = null;
	public String label;
	public String url;
	public int width = 0;
	public int height = 0;
	public int timeout = 0;
	public ActionItem location = null;
	
	boolean secure = false;
	boolean enabled = false;
	boolean cached = false;
	
	/**
	 * Only key and url are checked; width, height, timeout and the flags may keep their defaults.
	 */
	boolean isValid()
	{
		return this.key != null && this.key.length() > 0 && this.url != null && this.url.length() > 0;
	}
}
