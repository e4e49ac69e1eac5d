/*
 * Uploads the video recorded through VideoRecorder, using the path and parameters it left in the
 * session store. The parameters give SuperId, SuperType and VideoId; a file over the size limit
 * only triggers a message action, otherwise a small JPEG thumbnail is encoded into the Info text
 * and the file goes to syncWorker.sendFile. Both session keys are removed at the end of each call
 * made while the main activity exists.
 */
package cc.sync;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.util.Base64Codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class VideoThumbnailer implements HandlerFactory
{
	final ActionRouter host;
	
	VideoThumbnailer(ActionRouter host)
	{
		this.host = host;
	}
	
	@Override
	public Status create(String entryId, String keyName, String actionParam,
			int repeatTimes, char selectedChar, DelayedHandler handler,
			RequestSender sender, Object tag)
	{
		Status status = new Status(ErrorCode.UNKNOWN);
		if (AppClient.mainActivity != null)
		{
			long videoId = 0;
			String filePath = (String)AppClient.sessionStore.get(
					"CurrentVideo.FilePath");
			String superId = null;
			String superType = null;
			
			String valueText = (String)AppClient.sessionStore.get(
					"VideoCapture.Params");
			// Keys are matched through matchesKey; unknown keys are ignored, and VideoId stays 0
			// when missing or not a number.
			NamedValue[] values = TextUtils.parseQuotedAttributes(valueText);
			if (values != null)
			{
				for (NamedValue v : values)
				{
					if (v.matchesKey("SuperId"))
					{
						superId = v.value;
					}
					else if (v.matchesKey("SuperType"))
					{
						superType = v.value;
					}
					else if (v.matchesKey("VideoId"))
					{
						videoId = ValueParser.parseLong(v.value, 0);
					}
				}
			}
			if (filePath != null)
			{
				try
				{
					File file = new File(filePath);
					if (file.exists())
					{
						Log.w(getClass().getSimpleName(), String.format("file exists"));
						// The limit is 1.5 MiB, 1572864 bytes; a larger file is neither sent nor
						// thumbnailed.
						if (file.length() > 1.5 * 1024 * 1024)
						{
							AppClient.mainActivity.postAction(
									4, 
									1, 
									0, "视频尺寸过大", 0);
						}
						else
						{
							String with_thumb = "";
							Bitmap bitmap = null;
							Bitmap thumb = null;
							try
							{
								bitmap = ThumbnailUtils.createVideoThumbnail(filePath, Thumbnails.MINI_KIND);
								if (bitmap != null)
								{
									int thumbHeight = 60;
									// Width keeps the aspect ratio at a height of 60, for example
									// a 320 by 240 frame gives 80 by 60; integer division rounds
									// down, and a zero width skips the thumbnail.
									int thumbWidth = (bitmap.getWidth() * thumbHeight) / bitmap.getHeight();
									if (thumbWidth > 0)
									{
										thumb = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight);
										if (thumb != null)
										{
											String tempPath = filePath + ".thumb";
											int quality = 96;
											// lower the JPEG quality until the encoded thumbnail is short enough
											for (int i = 9; i >= 0; i--)
											{
												// Each attempt rewrites the .thumb file, reads it
												// back whole, deletes it and Base64-encodes the
												// bytes; up to ten attempts run, at qualities 96, 94
												// and so on down to 78.
												FileOutputStream thumbStream = new FileOutputStream(tempPath);
												if (thumb.compress(
														Bitmap.CompressFormat.JPEG, quality, thumbStream))
												{
													thumbStream.flush();
													thumbStream.close();
												}
												File thumbFile = new File(tempPath);
												if (thumbFile.exists())
												{
													FileInputStream inStream = new FileInputStream(tempPath);
													byte[] data = new byte[inStream.available()];
													inStream.read(data);
													inStream.close();
													thumbFile.delete();
													String text = Base64Codec.encodeBytes(data, "gb2312");
													// If all ten encodings exceed 3900 characters,
													// with_thumb stays empty and the video is sent
													// without thumbnail fields.
													if (text.length() > 3900)
													{
														quality -= 2;
														continue;
													}
													with_thumb = String.format(
															"ThumbWidth:%d;ThumbHeight:%d;ThumbData:%s;"
															, thumbWidth, thumbHeight, text);
													break;
												}
											}
										}
									}
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							// Both bitmaps are recycled here, after the inner catch, so they are
							// released even when encoding failed.
							if (bitmap != null)
							{
								if (!bitmap.isRecycled())
								{
									bitmap.recycle();
								}
								bitmap = null;
							}
							if (thumb != null)
							{
								if (!thumb.isRecycled())
								{
									thumb.recycle();
								}
								thumb = null;
							}
							System.gc();
							
							String info = String.format(
									"type:%s;size:%d;%s"
									, MessageType.VIDEO.toString()
									, file.length()
									, with_thumb);
							// The [!item!] and [!attr!] markers join ContentType, SuperID and
							// Info; a missing SuperType or SuperId appears as the text null.
							String syncText = String.format(
									"ContentType[!attr!]%s::%s" + 
									"[!item!]SuperID[!attr!]%s" + 
									"[!item!]Info[!attr!]%s"
									, superType
									, MessageType.VIDEO.toString()
									, superId
									, info);
							AppClient.syncWorker.sendFile(
									videoId, syncText
									, filePath);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// With the keys gone, a later call without a new recording finds no path and sends
			// nothing.
			AppClient.sessionStore.remove("CurrentVideo.FilePath");
			AppClient.sessionStore.remove("VideoCapture.Params");
		}
		status.type = ErrorCode.OK;
		return status;
	}
}
