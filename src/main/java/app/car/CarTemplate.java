/*
 * Loads a car template from a text file and keeps the result: type names, width and height, a
 * colour list and one AngleParts per view angle. load decodes the file, splits it into lines and
 * parses in two stages: global attribute lines until width and height are both positive, then
 * angle sections, each opened by a bracketed header line and followed by part lines. Parts go into
 * one shared list, which is copied into an AngleParts when the next header or the end of the file
 * closes the section. getAngleParts and isComplete read the stored fields afterwards.
 */
package app.car;

import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

import java.io.FileInputStream;
import java.util.ArrayList;

public class CarTemplate
{
	public String type, typeName ;
	public int width = 0, height = 0 ;
	public Color[] colors = null ;
	public AngleParts topAngle = null ; // top angle
	public AngleParts backAngle = null ; // back angle
	public AngleParts sideAngle = null ; // side angle
	public AngleParts frontAngle = null ; // front angle
	public AngleParts stereoAngle = null ; // stereo angle

	/**
	 * UNKNOWN, or an angle whose section was never loaded, yields null; a null argument throws
	 * NullPointerException at the switch.
	 */
	public AngleParts getAngleParts(ViewAngle angle)
	{
		AngleParts ap = null ;
		switch(angle)
		{
		case FRONT : ap = this.frontAngle ; break ;
		case BACK : ap = this.backAngle ; break ;
		case SIDE : ap = this.sideAngle ; break ;
		case TOP : ap = this.topAngle ; break ;
		case STEREO : ap = this.stereoAngle ; break ;
		}
		return ap ;
	}

	/**
	 * True only when both sizes are positive and the colours and all five angles have been set;
	 * colours may still hold UNKNOWN entries.
	 */
	public boolean isComplete()
	{
		return width > 0 && height > 0 && colors != null && topAngle != null && backAngle != null && sideAngle != null && frontAngle != null && stereoAngle != null ;
	}

	public boolean load(String path)
	{
		try
		{
			FileInputStream fin = new FileInputStream(path) ;
			byte[] bytes = new byte[fin.available()] ;
			fin.read(bytes) ;
			fin.close() ;
			// Bytes are decoded as GB2312; an unsupported charset or an I/O error lands in the
			// catch below.
			String content = new String(bytes, "GB2312") ;
			String[] lines = TextUtils.splitByString(content, "\n") ;
			if(lines != null)
			{
				ParseState state = ParseState.READY ;
				ViewAngle angle = ViewAngle.UNKNOWN ;
				ArrayList parts = new ArrayList(20) ;
				for(String line : lines)
				{
					// Trimming strips indentation and the carriage return left by CRLF line
					// endings after splitting on \n, so they reach neither the attribute parser
					// nor the header match.
					line = line.trim() ;
					if(state == ParseState.READY)
					{
						// 读取全局信息
						NamedValue[] list = TextUtils.parseQuotedAttributes(line) ;
						if(list != null)
						{
							for(NamedValue item : list)
							{
								if(item.matchesKey("type"))
								{
									this.type = item.value ;
								} else if(item.matchesKey("typeName"))
								{
									this.typeName = item.value ;
								} else if(item.matchesKey("typeName"))
								{
									this.typeName = item.value ;
								} else if(item.matchesKey("width"))
								{
									this.width = ValueParser.parseIntValue(item.value) ;
								} else if(item.matchesKey("height"))
								{
									this.height = ValueParser.parseIntValue(item.value) ;
								} else if(item.matchesKey("colors"))
								{
									// A value such as red,blue gives a two-element array; names
									// that match no Color become UNKNOWN.
									String[] texts = TextUtils.splitByString(item.value, ",") ;
									if(texts != null)
									{
										this.colors = new Color[texts.length] ;
										for(int i = 0; i < texts.length; i++)
										{
											this.colors[i] = EnumParser.parseColor(texts[i]) ;
										}
									}
								}
							}
							// Until this holds, every line is read as global; the line that makes
							// both sizes positive ends the global stage.
							if(this.width > 0 && this.height > 0) state = ParseState.ANGLE_PART ;
						}
					} else if(state == ParseState.ANGLE_PART)
					{
						// 读取具体部分部件
						NamedValue[] list = TextUtils.parseQuotedAttributes(line) ;
						if(list == null)
						{
							// A line with no attributes is taken as a section header: "[SIDE]"
							// becomes "SIDE" and maps to ViewAngle.SIDE, while an unrecognised
							// name gives UNKNOWN, so that section's parts are gathered but dropped
							// at the next header.
							line = line.replace("[", "").replace("]", "") ;
							ViewAngle next = EnumParser.parseViewAngle(line) ;
							// a new section header closes the parts collected for the previous angle
							if(angle != ViewAngle.UNKNOWN)
							{
								switch(angle)
								{
								case FRONT : this.frontAngle = new AngleParts(this, angle, parts) ; break ;
								case BACK : this.backAngle = new AngleParts(this, angle, parts) ; break ;
								case SIDE : this.sideAngle = new AngleParts(this, angle, parts) ; break ;
								case TOP : this.topAngle = new AngleParts(this, angle, parts) ; break ;
								case STEREO : this.stereoAngle = new AngleParts(this, angle, parts) ; break ;
								}
							}
							// AngleParts copies the list, so clearing it here starts the next
							// section without emptying the one just stored.
							parts.clear() ;
							angle = next ;
						} else
						{
							PartEntry entry = new PartEntry(this) ;
							for(NamedValue item : list)
							{
								if(item.matchesKey("category"))
								{
									entry.category = EnumParser.parsePartType(item.value) ;
								} else if(item.matchesKey("x"))
								{
									entry.x = ValueParser.parseIntValue(item.value) ;
								} else if(item.matchesKey("y"))
								{
									entry.y = ValueParser.parseIntValue(item.value) ;
								} else if(item.matchesKey("z"))
								{
									entry.z = ValueParser.parseIntValue(item.value) ;
								}
							}
							// Entries without a recognised category are skipped, and only the
							// first entry of each category within a section is kept.
							if(entry.category != PartType.UNKNOWN)
							{
								boolean found = false ;
								for(Object o : parts)
								{
									if(((PartEntry)o).category == entry.category)
									{
										found = true ;
										break ;
									}
								}
								// insert
								if(!found)
								{
									// Inserts before the first entry with a larger z, so the list
									// stays sorted by ascending z with ties kept in file order;
									// for example, z values 1,3,5 plus a new 3 put the new entry
									// at index 2.
									int m = parts.size() ;
									int i = 0 ;
									while(i < m)
									{
										PartEntry pe = (PartEntry)parts.get(i) ;
										if(entry.z < pe.z)
										{
											parts.add(i, entry) ;
											break ;
										}
										i++ ;
									}
									if(i == m)
									{
										parts.add(entry) ;
									}
								}
							}
						}
					}
				}
				// The last section has no header after it, so it is stored here; a repeated angle
				// header replaces the earlier AngleParts.
				if(angle != ViewAngle.UNKNOWN)
				{
					switch(angle)
					{
					case FRONT : this.frontAngle = new AngleParts(this, angle, parts) ; break ;
					case BACK : this.backAngle = new AngleParts(this, angle, parts) ; break ;
					case SIDE : this.sideAngle = new AngleParts(this, angle, parts) ; break ;
					case TOP : this.topAngle = new AngleParts(this, angle, parts) ; break ;
					case STEREO : this.stereoAngle = new AngleParts(this, angle, parts) ; break ;
					}
				}
			}
		} catch(Exception e)
		{
			// A failure is only printed; fields set before it keep their values.
			e.printStackTrace() ;
		}
		return false ;
	}
};
