/*
 * Keeps files in the app's temp directory matched to a server-side list by CRC, using one native
 * request handle for the thread's whole life. Each pass asks Sync.QueryInfo for "name:crc" pairs.
 * It queues files that are missing or whose local CRC differs. For each queued file it asks
 * Resource.QueryInfo for size and CRC, downloads it in blocks into a ".part" file and, if the CRC
 * matches, moves it into place. Between passes the thread waits for the interval, a wakeUp call or
 * the stop flag, all shared through lock.
 */
package cc.sync;

import android.util.Log;

import cc.jni.JNIMain;

import common.apkinfo.DataResult;
import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.util.CrcUtil;
import common.util2.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FileSyncThread extends Thread
{
	/**
	 * stopped, wakeUpFlag and interval are read and written only inside synchronized(lock) here,
	 * so changes from other threads are seen by the run loop.
	 */
	protected boolean stopped = false;
	protected boolean wakeUpFlag = false;
	protected Object lock = new Object();
	/**
	 * 10 * 60 * 1000 = 600000 ms, so a pass starts about every ten minutes unless woken.
	 */
	protected long interval = 10 * 60 * 1000;
	
	/**
	 * The flag is read and cleared together in the wait loop, so one call ends one wait early, and
	 * calls during a pass cut the following wait short.
	 */
	public void wakeUp()
	{
		synchronized (lock)
		{
			this.wakeUpFlag = true;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator stops
	 * a sibling such as "/x/temp2/f" from matching base "/x/temp". An IOException counts as
	 * outside.
	 */
	private static boolean isWithinDirectory(String baseDir, File file)
	{
		try
		{
			String base = new File(String.valueOf(baseDir)).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	/**
	 * One pass: lists the synced files with their CRCs and downloads those that differ; false when
	 * the list could not be had.
	 */
	static boolean syncFiles(int valueNet) throws Exception
	{
		// ok turns true once the list reply is a string table, even if every download later fails;
		// it stays false when valueNet is 0 or there is no activity.
		boolean ok = false;
		if (valueNet != 0 && AppClient.mainActivity != null)
		{
			//periodically checks all files in Sync and download them according the CRC.
			//query resource info
			String packageName = AppClient.mainActivity.getPackageName();
			// Fields are separated by character 1, matching the separator passed to sendRequest;
			// the values request the "<package>.ExFileCRC.txt" list from "Sync" with the package
			// name as SubDir.
			String requestString = String.format
			(
				"Target=\"Sync.QueryInfo\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"Type,Target,SubDir\";Version=\"%d\";%c%s%c%s%c%s%c",
				0, AppClient.versionCode, (char)1, "Sync", (char)1, String.format("%s.ExFileCRC.txt", packageName), (char)1, packageName, (char)1
			);
			
			DataResult result = SyncHelper.sendRequest(valueNet, requestString, (char)1, "GBK");
			if (result != null && result.isStringTable())
			{
				ok = true;
				int i;
				// find the result
				ArrayList<String> fileNames = new ArrayList<String>(20);
				String toPath = StorageUtils.getDirectory("temp", AppClient.mainActivity);
				for (i = 0; i < result.response.fieldNames.length; i++)
				{
					String key = result.response.fieldNames[i];
					String value = result.response.strings.get(i);
					if (!key.equalsIgnoreCase("InfoStr")) continue;
					
					// Only the first InfoStr field is used (see the break). Each entry is split at
					// its last colon, so "a.db:12345" gives name "a.db" and CRC 12345; a CRC that
					// does not parse becomes 0.
					String[] strs = TextUtils.splitByString(value, ",");
					if (strs != null)
					{
						for (String str : strs)
						{
							str = str.trim();
							int pos = str.lastIndexOf(':');
							
							if (pos < 0) continue;
							
							String fileName = str.substring(0, pos).trim();
							int crc = ValueParser.parseInt(str.substring(pos + 1, str.length()).trim(), 0);
							boolean bolNeedSync = true;
							File file = new File(String.format("%s//%s", toPath, fileName));
							
							// Entries whose resolved path falls outside the temp directory are
							// dropped before any file is checked or written.
							if (!isWithinDirectory(toPath, file)) continue;
							
							if (file.exists())
							{
								// A missing file always needs syncing; an existing one only when
								// its computed CRC differs from the listed value.
								bolNeedSync = CrcUtil.checksumFile(file) != crc;
							}
							
							if (bolNeedSync)
							{
								fileNames.add(fileName);
							}
						}
					}
					break;
				}
				int count = fileNames.size();
				if (count > 0)
				{
					for (i = 0; i < count; i++)
					{
						String fileName = fileNames.get(i);
						String downTmpFilepath = String.format("%s//%s.part", toPath, fileName);
						String downTargetFilepath = String.format("%s//%s", toPath, fileName);
						
						Log.w(FileSyncThread.class.getSimpleName(), String.format("sync file %s [%d/%d]", fileName, i + 1, count));
						requestString = String.format
						(
							"Target=\"Resource.QueryInfo\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"DataID\";Version=\"%d\";%c%s%c",
							0, AppClient.versionCode, (char)1, fileName, (char)1
						);
						result = SyncHelper.sendRequest(valueNet, requestString, (char)1, "GBK");
						if (result != null && result.isStringTable())
						{
							int crc = 0;
							int size = 0;
							
							for (int j = 0; j < result.response.fieldNames.length; j++)
							{
								String key = result.response.fieldNames[j];
								String value = result.response.strings.get(j);
								if (!key.equalsIgnoreCase("InfoStr")) continue;
								
								NamedValue[] arValues = TextUtils.parseQuotedAttributes(value);
								if (arValues != null)
								{
									for (NamedValue namedValue : arValues)
									{
										if (namedValue.matchesKey("FileCRC32"))
										{
											crc = ValueParser.parseInt(namedValue.value, 0);
										}
										else if (namedValue.matchesKey("FileSize"))
										{
											size = ValueParser.parseInt(namedValue.value, 0);
										}
									}
								}
								break;
							}
							// Both still zero means InfoStr was absent or carried neither
							// attribute, so the file is skipped; a nonzero size with CRC 0 is
							// still downloaded.
							if (crc == 0 && size == 0)
							{
								Log.i(FileSyncThread.class.getSimpleName(), String.format("sync file %s invalid info", fileName));
								continue;
							}
							int offset = 0;
							int blockSize;
							while (offset < size)
							{
								// Blocks are capped at 8192 bytes: a 20000-byte file is fetched at
								// offsets 0, 8192 and 16384 with sizes 8192, 8192 and 3616.
								blockSize = size - offset;
								if (blockSize > 8192) blockSize = 8192;
								requestString = String.format
								(
									"Target=\"Resource.Download\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"DataID,DataBlockOffset,DataBlockSize,DataBlockCRC32\";Version=\"%d\";%c%s%c%d%c%d%c%d%c",
									0, AppClient.versionCode, (char)1, fileName, (char)1, offset, (char)1, blockSize, (char)1, 0, (char)1
								);
								result = SyncHelper.sendRequest(valueNet, requestString, (char)1, "GBK");
								// A missing or non-binary block ends the loop with offset below
								// size, so the download is not finalized and the ".part" file
								// stays on disk.
								if (result == null || !result.isBinary()) break;
								
								// The temp file is reopened and seeked per block, so a block is
								// written at its offset. A write error is only printed and offset
								// still advances.
								RandomAccessFile file = new RandomAccessFile(downTmpFilepath, "rw");
								try
								{
									file.seek(offset);
									file.write(result.response.binaryData);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
								file.close();
								offset += blockSize;
							}
							// Only a fully fetched file is checked; when its CRC does not match,
							// the existing target is left unchanged.
							if (offset == size)
							{
								File file = new File(downTmpFilepath);
								File destFile = new File(downTargetFilepath);
								
								boolean bolValid = CrcUtil.checksumFile(file) == crc;
								if (bolValid)
								{
									// The old target is deleted first because File.renameTo's
									// behaviour when the destination exists depends on the
									// platform.
									if (destFile.exists())
									{
										destFile.delete();
									}
									file.renameTo(destFile);
								}
							}
						}
					}
				}
			}
		}
		return ok;
	}
	
	@Override
	public void run()
	{
		try
		{
			// A zero handle means native creation failed; nothing is synced and the error is
			// logged.
			Integer integer = new Integer(JNIMain.CreateRequestAlone(0));
			int valueNet = integer.intValue();
			
			if (valueNet != 0)
			{
				boolean bolStopped = false;
				while (!bolStopped)
				{
					Log.w(this.getClass().getSimpleName(), String.format("starting FileSync..."));
					
					// The stop flag is checked before each pass, so a pass already running is not
					// interrupted.
					synchronized (lock)
					{
						bolStopped = this.stopped;
					}
					
					if (bolStopped) break;
					try
					{
						syncFiles(valueNet);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					// The wait runs from the end of the pass. Each check sleeps waitInterval /
					// 1000 + 1000 ms, which is 1600 ms at the default interval, so a stop or
					// wakeUp is noticed within that time.
					long clock = System.currentTimeMillis();
					while (true)
					{
						boolean bolWakeUp;
						long waitInterval;
						synchronized (lock)
						{
							bolStopped = this.stopped;
							bolWakeUp = this.wakeUpFlag;
							this.wakeUpFlag = false;
							waitInterval = this.interval;
						}
						if (bolStopped || bolWakeUp || System.currentTimeMillis() - clock >= waitInterval) break;
						Thread.sleep(waitInterval / 1000 + 1000);
					}
				}
				if (valueNet != 0)
				{
					try
					{
						// The native handle is released once the loop ends after a stop.
						JNIMain.ReleaseRequestAlone(valueNet);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else
			{
				Log.e(this.getClass().getSimpleName(), String.format("net creation error"));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
