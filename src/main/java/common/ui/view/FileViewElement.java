/*
 * Shows a file from the folder in ViewElement.defaultText as a picture that plays, views or
 * deletes it when clicked, and can also hand the file's contents back to the caller. Attributes
 * arrive through applyAttribute, which passes the names it knows to handleAction to store
 * pictures, mode, file name and type, or to queue download and delete actions on
 * ViewElement.themeCache. updateBounds must run before draw paints anything; it sends a pending
 * download once, sets the bounds and marks the element measured. Each draw checks that the file
 * exists, picks the picture and click action for the mode and file type, and sets enabled, which
 * hitTest reads. Relative names are passed through isInsideBase before the file is read, drawn or
 * queued for deletion.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import common.apkinfo.ActionItem;
import common.apkinfo.ValueParser;
import common.ui.IntOffset;
import common.ui.UiStyle;
import common.util.Base64Codec;
import common.util2.ThumbnailMaker;

import java.io.File;
import java.io.FileInputStream;

//--------------------------------------------------------------------------------------------------
// Element showing a file that can be played, viewed or deleted.
//--------------------------------------------------------------------------------------------------
public class FileViewElement extends ViewElement
{
	//----------------------------------------------------------------------------------------------
	// Public constructor.
	//----------------------------------------------------------------------------------------------
	public FileViewElement()
	{
		// Tags the element so callers can tell it is a file element without a type check.
		type = ElementType.FILE;
	}
	
	//----------------------------------------------------------------------------------------------
	// Draws the element on the given canvas.
	//----------------------------------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas, float x, float y, float startOffset, float scaleX, float scaleY, Paint borderPaint, Paint textPaint)
	{
		//..........................................................................................
		// exit if not defined.
		//..........................................................................................
		if (!isInteractive() || !isVisible())
			return;
		
		//..........................................................................................
		// measure dimension for auto width/height.
		//..........................................................................................
		if (!measured)
		{
			// The first draw measures the element itself; if measuring leaves measured false,
			// nothing is drawn on this pass.
			updateBounds(startOffset, scaleX, scaleY, borderPaint);
			if (!measured)
				return;
		}
		
		//..........................................................................................
		// check file existence.
		//..........................................................................................
		boolean fileExist = false;
		// The full path joins the base folder and the relative name, so base "/data/media" and
		// name "a.amr" give "/data/media/a.amr".
		String fileName = String.format("%s/%s", ViewElement.defaultText, this.fileName);
		try
		{
			File file = new File(fileName);
			// A file of 4 bytes or less counts as missing, and so does a name that resolves
			// outside the base folder, such as "../x". Any exception leaves fileExist false.
			if (isInsideBase(this.fileName) && file.exists() && file.length() > 4)
				fileExist = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		//..........................................................................................
		// get boundary.
		//..........................................................................................
		int width = this.width.getValue();
		// Only PIXEL sizes follow the scale; other units are used as stored. Because width is an
		// int, the compound multiply truncates: 45 px at scale 1.5 becomes 67.
		if (this.width.getUnit() == DimensionUnit.PIXEL)
			width *= scaleX;
		int height = this.height.getValue();
		if (this.height.getUnit() == DimensionUnit.PIXEL)
			height *= scaleY;
		
		//..........................................................................................
		// determine the image.
		//..........................................................................................
		ImageSpec picture = null;
		// hitTest reads enabled, so an element whose file is missing cannot be clicked until a
		// later draw finds the file.
		enabled = fileExist;
		if (fileExist)
		{
			// picture for play.
			picture = this.picture;
			if (mode.equalsIgnoreCase("Play"))
			{
				if (fileType.equalsIgnoreCase("voice"))
				{
					// pictureStop replaces the play picture only when useStopPicture is set. It is
					// measured at the current size before it is drawn.
					if (useStopPicture)
					{
						picture = pictureStop;
						picture.measure(width, height, scaleX, scaleY, new IntOffset());
					}
					// The click action is rebuilt on every draw, so it always carries the current
					// fileName.
					String s = String.format("[!action!][!action!]Voice.Play[!action!]%s[!action!][!action!][!action!]", this.fileName);
					onClicked = ActionItem.parseSingle(s);
				}
				else if (fileType.equalsIgnoreCase("picture"))
				{
					// A thumbnail is used only when no picture of the element's own is set.
					if (picture == null || !picture.hasSource())
					{
						// check thumbnail before creating thumbnail.
						String soundName = this.fileName;
						// The extension is removed to name the thumbnail: "clip.jpg" becomes
						// "clip" and then "clip.thumb". A name with no dot is kept whole.
						int pos = soundName.lastIndexOf('.');
						if (pos >= 0)
							soundName = soundName.substring(0, pos);
						String fileName2 = String.format("%s/%s.thumb", ViewElement.defaultText, soundName);
						File file2 = new File(fileName2);
						// A thumbnail under 16 bytes is treated as absent, and one older than its
						// file (a new capture into the same name) as stale: either is rebuilt from
						// the source file during draw, and the image cache drops the old one.
						if (!file2.exists() || file2.length() < 16 || file2.lastModified() < new File(fileName).lastModified())
						{
							// The thumbnail is written next to its source before the stale cached
							// copy is dropped, so the next load reads the new file.
							ThumbnailMaker.saveThumbnail(fileName, fileName2, 10);
							UiStyle.defaultTheme.demote(soundName + ".thumb");
						}
						// The spec string names the thumbnail file and asks for it stretched; it
						// is measured at once so it can be drawn on this pass.
						String s = String.format("%s.thumb,STRETCH,0xE0,0,,,0,0", soundName);
						picture = new ImageSpec(s);
						picture.measure(width, height, scaleX, scaleY, new IntOffset());
					}
					// A click on a picture file opens it in the picture viewer action.
					String s = String.format("[!action!][!action!]Picture.View[!action!]%s[!action!][!action!][!action!]", this.fileName);
					onClicked = ActionItem.parseSingle(s);
				}
			}
			else if (mode.equalsIgnoreCase("Delete"))
			{
				// In delete mode the deletePrompt is appended to the delete action, or an empty
				// text when no prompt is set.
				picture = pictureDelete;
				String s = String.format("[!action!][!action!]File.Delete[!action!]%s[!action!][!action!][!action!]%s",
					this.fileName, (deletePrompt!=null?deletePrompt:""));
				onClicked = ActionItem.parseSingle(s);
			}
			// The element's base picture is the fallback when the chosen picture has no source,
			// for example delete mode with no pictureDelete, or a mode that is neither Play nor
			// Delete.
			if (picture == null || !picture.hasSource())
				picture = this.picture;
		}
		else if (downloading)
		{
			// When the file is missing but a download was queued, the built-in download icon is
			// shown. A missing file with no download leaves picture null, and nothing is drawn.
			picture = new ImageSpec("res:icon_download,STRETCH,0xF0,0,,,0,0");
			picture.measure(width, height, scaleX, scaleY, new IntOffset());
		}
		
		//..........................................................................................
		// calculate offset.
		//..........................................................................................
		float offsetX = 0;
		// The offsets are resolved against the anchors on every draw, and only PIXEL values are
		// scaled.
		if (this.offsetX != null)
		{
			offsetX = this.offsetX.resolve(anchorX);
			if (this.offsetX.getUnit() == DimensionUnit.PIXEL)
				offsetX = offsetX * scaleX;
		}
		float offsetY = 0;
		if (this.offsetY != null)
		{
			offsetY = this.offsetY.resolve(anchorY);
			if (this.offsetY.getUnit() == DimensionUnit.PIXEL)
				offsetY = offsetY * scaleY;
		}
		
		//..........................................................................................
		// draw the picture.
		//..........................................................................................
		if (picture != null && picture.hasSource())
			picture.draw(canvas, (int) (offsetX + x + 0), (int) (y + 0 + offsetY), width, height, scaleX, scaleY, textPaint, null);
	}
	
	//----------------------------------------------------------------------------------------------
	// Returns true if the given point is hit.
	// Only hit while the file exists.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean hitTest(float pointX, float pointY)
	{
		// The result depends on enabled from the last draw, so the element can be hit only after a
		// draw has found the file.
		return enabled ? bounds.contains(pointX, pointY) : false;
	}
	
	//----------------------------------------------------------------------------------------------
	// Recalculates boundary with the given scale.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean updateBounds(float startOffset, float scaleX, float scaleY, Paint paint)
	{
		//..........................................................................................
		// issue download command.
		//..........................................................................................
		if (!isInteractive())
			return false;
		// The download is queued only once, because downloadId is cleared afterwards and
		// downloading keeps the icon showing. With no themeCache the id is kept, and a later call
		// tries again.
		if (downloadId != 0 && ViewElement.themeCache != null)
		{
			// The download action carries the numeric id as its text parameter.
			ActionItem dl = new ActionItem("", "GUIDFile.Download", String.valueOf(downloadId), "");
			ViewElement.themeCache.enqueue(ViewElement.viewCount, dl, 0);
			downloadId = 0;
			downloading = true;
		}
		
		//..........................................................................................
		// get the boundary and offset.
		//..........................................................................................
		int width = this.width.resolve(anchorX);
		// Sizes here come from resolve against the anchors, whereas draw reads the stored values
		// with getValue.
		if (this.width.getUnit() == DimensionUnit.PIXEL)
			width = (int) (width * scaleX);
		int height = this.height.resolve(anchorY);
		if (this.height.getUnit() == DimensionUnit.PIXEL)
			height = (int) (height * scaleY);
		
		// draw image to find rectangle.
		float offsetX = 0;
		float offsetY = 0;
		IntOffset off2 = new IntOffset();
		if (this.offsetX != null)
		{
			offsetX = this.offsetX.resolve(anchorX);
			if (this.offsetX.getUnit() == DimensionUnit.PIXEL)
				offsetX *= scaleX;
		}
		if (this.offsetY != null)
		{
			offsetY = this.offsetY.resolve(anchorY);
			if (this.offsetY.getUnit() == DimensionUnit.PIXEL)
				offsetY *= scaleY;
		}
		
		// measure image.
		if (picture != null && picture.hasSource())
		{
			// The picture is measured and then drawn with no canvas and an empty Rect. This
			// collects the rectangle the picture would cover, and the bounds are that rectangle
			// moved by the offset.
			picture.measure(width, height, scaleX, scaleY, off2);
			Rect rect = new Rect();
			picture.draw(null, 0, 0, width, height, scaleX, scaleY, null, rect);
			bounds.left = offsetX + rect.left;
			bounds.top = offsetY + rect.top;
			bounds.right = offsetX + rect.right;
			bounds.bottom = offsetY + rect.bottom;
		}
		else
		{
			// With no picture the bounds are the offset plus the resolved size: offset (10, 20)
			// with size 40 by 30 gives 10, 20, 50, 50.
			bounds.left = (int) (offsetX + 0);
			bounds.top = (int) (offsetY + 0);
			bounds.right = bounds.left + width;
			bounds.bottom = bounds.top + height;
		}
		
		// Setting measured lets draw skip measuring on later passes.
		measured = true;
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// Set an attribute.
	// Derived classes should handle specific attributes.
	// Returns true if the given attribute is successfully set.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean handleAction(String action, String params)
	{
		// A null action is accepted without any change. Names not matched below fall through and
		// return false.
		if (action != null)
		{
			if (action.equalsIgnoreCase("picture"))
			{
				// Each picture spec is measured once at zero size and scale 1 as soon as it is
				// parsed.
				picture = new ImageSpec(params);
				IntOffset off = new IntOffset();
				picture.measure(0, 0, 1, 1, off);
				return true;
			}
			else if (action.equalsIgnoreCase("pictureStop"))
			{
				pictureStop = new ImageSpec(params);
				IntOffset off = new IntOffset();
				pictureStop.measure(0, 0, 1, 1, off);
				return true;
			}
			else if (action.equalsIgnoreCase("pictureDelete"))
			{
				pictureDelete = new ImageSpec(params);
				IntOffset off = new IntOffset();
				pictureDelete.measure(0, 0, 1, 1, off);
				return true;
			}
			else if (action.equalsIgnoreCase("DeletePrompt"))
			{
				deletePrompt = params;
				return true;
			}
			else if (action.equalsIgnoreCase("FileName"))
			{
				// FileName, FileType and Mode are trimmed. A null value is stored as null and
				// still returns true.
				fileName = params;
				if (fileName != null)
				{
					fileName = fileName.trim();
					return true;
				}
				else
					return true;
			}
			else if (action.equalsIgnoreCase("FileType"))
			{
				fileType = params;
				if (fileType != null)
				{
					fileType = fileType.trim();
					return true;
				}
				else
					return true;
			}
			else if (action.equalsIgnoreCase("Mode"))
			{
				mode = params;
				if (mode != null)
				{
					mode = mode.trim();
					return true;
				}
				else
					return true;
			}
			else if (action.equalsIgnoreCase("Commit"))
			{
				// Commit turns on lookupText's "value" result, which holds the file contents.
				commit = ValueParser.parseBooleanValue(params);
				return true;
			}
			else if (action.equalsIgnoreCase("Download"))
			{
				// An id of 0, the parse default, means no download; any other id is sent on the
				// next updateBounds.
				downloadId = ValueParser.parseLong(params, 0);
				return true;
			}
			else if (action.equalsIgnoreCase("Clear"))
			{
				// Clear=true queues the delete at once instead of waiting for a click. It is
				// queued only when themeCache exists and the name stays inside the base folder,
				// and the method returns true either way.
				boolean clear = ValueParser.parseBooleanValue(params);
				if (clear)
				{
					String s = String.format("[!action!][!action!]File.Delete[!action!]%s[!action!][!action!][!action!]", this.fileName);
					ActionItem ai = ActionItem.parseSingle(s);
					if (ViewElement.themeCache != null && isInsideBase(this.fileName))
						ViewElement.themeCache.enqueue(ViewElement.viewCount, ai, 0);
					return true;
				}
				else
					return true;
			}
		}
		else
			return true;
		return false;
	}

	//----------------------------------------------------------------------------------------------
	// Set an attribute.
	// Derived classes should handle specific attributes.
	// Typically, they try their best and if failed, they call base().
	// Returns true if the given attribute is successfully set.
	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean applyAttribute(String name, String value)
	{
		if (name == null)
			return false;
		// This list must match the names that handleAction accepts. A new attribute needs an entry
		// in both places, or it falls through to the base class.
		if (name.compareToIgnoreCase("picture") == 0 ||
			name.compareToIgnoreCase("pictureStop") == 0 ||
			name.compareToIgnoreCase("pictureDelete") == 0 ||
			name.compareToIgnoreCase("DeletePrompt") == 0 ||
			name.compareToIgnoreCase("Mode") == 0 ||
			name.compareToIgnoreCase("FileName") == 0 ||
			name.compareToIgnoreCase("FileType") == 0 ||
			name.compareToIgnoreCase("Commit") == 0 ||
			name.compareToIgnoreCase("Download") == 0 ||
			name.compareToIgnoreCase("Clear") == 0)
			return handleAction(name, value);
		else
			return super.applyAttribute(name, value);
	}
	
	//----------------------------------------------------------------------------------------------
	// Returns the encoded file contents as "value" when the element is committed.
	//----------------------------------------------------------------------------------------------
	@Override
	public String lookupText(String name)
	{
		String text = null;
		if (name == null)
			return text;
		// Only the name "value" gives a result, and only while commit is set. Every other case
		// returns null.
		if (name.equalsIgnoreCase("value") && commit)
		{
			try
			{
				String fileName = String.format("%s/%s", ViewElement.defaultText, this.fileName);
				File file = new File(fileName);
				// An empty, missing or outside file returns null. Read errors are printed, and
				// null is returned.
				if (isInsideBase(this.fileName) && file.exists() && file.length() > 0)
				{
					try (FileInputStream fis = new FileInputStream(file))
					{
						// The buffer is sized from the file length cast to int, so the file is
						// read in one call.
						byte[] data = new byte[(int) file.length()];
						fis.read(data);
						// The bytes are Base64-encoded by Base64Codec, which is given the charset
						// name "GB2312".
						text = Base64Codec.encodeBytes(data, "GB2312");
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return text;
	}
	
	//----------------------------------------------------------------------------------------------
	// Returns true if the given name resolves to a file inside the base folder.
	//----------------------------------------------------------------------------------------------
	public static boolean isInsideBase(String name)
	{
		try
		{
			// Canonical paths remove ".." parts before the compare. The trailing separator stops a
			// sibling such as "/base2/x" from matching the prefix "/base".
			String basePath = new File(String.format("%s/", ViewElement.defaultText)).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			String filePath = new File(String.format("%s/%s", ViewElement.defaultText, name)).getCanonicalPath();
			return filePath.startsWith(basePath);
		}
		catch (Exception ex)
		{
			// Any failure to resolve a path counts as outside the base folder.
			return false;
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// Returns true if the element accept user inputs.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean isInteractive()
	{
		// The element needs both a width and a height. Without them, draw and updateBounds do
		// nothing.
		return width != null && height != null;
	}

	//----------------------------------------------------------------------------------------------
	// Members.
	//----------------------------------------------------------------------------------------------
	protected ImageSpec picture = null;
	/**
	 * pictureStop is used only for voice files in Play mode while useStopPicture is set.
	 */
	protected ImageSpec pictureStop = null;
	protected ImageSpec pictureDelete = null;
	protected boolean useStopPicture = false;

	/**
	 * fileName is relative to the base folder. The empty default makes the path the base folder
	 * itself.
	 */
	protected String fileName = "";
	protected String fileType = "";
	/**
	 * The mode is compared ignoring case. "Play" and "Delete" are the two values that choose a
	 * picture and an action.
	 */
	protected String mode = "Play";
	/**
	 * When set, lookupText returns the file contents as "value".
	 */
	protected boolean commit = false;
	/**
	 * A null prompt is sent as empty text in the delete action.
	 */
	protected String deletePrompt = null;
	
	//----------------------------------------------------------------------------------------------
	protected long downloadId = 0;
	/**
	 * This class only sets downloading, in updateBounds. While it is set and the file is missing,
	 * draw shows the download icon.
	 */
	protected boolean downloading = false;

}
