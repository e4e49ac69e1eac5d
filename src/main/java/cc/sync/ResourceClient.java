/*
 * A NetworkClient that downloads named resources into tempDir. download turns one resource into a
 * Task with one step per block. processStep sends a Resource.Download request for a block and
 * writes the binary reply at that block's offset. The blocks share one set of offsets still to be
 * written, so the step that empties it trims the file and checks the CRC.
 */
package cc.sync;

import common.apkinfo.DataResult;
import common.apkinfo.NamedValue;
import common.apkinfo.NetworkClient;
import common.apkinfo.Task;
import common.apkinfo.TaskItem;
import common.apkinfo.TaskRunState;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.util.CrcUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads named resources (such as the app's new package) into tempDir, one task of blocks per
 * resource; DownloadListener follows the progress.
 */
class ResourceClient extends NetworkClient {
	/**
	 * The block length used to split a resource of known size.
	 */
	static final int BLOCK_SIZE = 65536;

	ResourceClient() {
		super(0);
	}

	ResourceAddress find(String name) {
		return new ResourceAddress(name);
	}

	/** Queues "Resource.Download" of name; params may give FileSize="n" to split it into blocks and FileCRC32="c" to check it. */
	void download(String name, String params) {
		long size = 0;
		int crc = 0;
		// Only FileSize and FileCRC32 are read from the attributes; missing or unparsable values
		// stay 0.
		NamedValue[] nvs = TextUtils.parseQuotedAttributes(params);
		for (int i = 0; nvs != null && i < nvs.length; i++) {
			if (nvs[i].matchesKey("FileSize"))
				size = ValueParser.parseLong(nvs[i].value, 0);
			else if (nvs[i].matchesKey("FileCRC32"))
				crc = (int) ValueParser.parseLong(nvs[i].value, 0);
		}
		String path = String.format("%s/%s", AppClient.tempDir, find(name).path);
		Task task = new Task("Resource.Download");
		Set<Long> left = Collections.synchronizedSet(new HashSet<Long>());
		// With no size known, a single step asks for the whole resource, with a size of -1.
		if (size <= 0) {
			task.addStep(new ResourceRequest(name, path, 0, -1, size, crc, left));
		}
		// For example, size 150000 gives blocks at 0, 65536 and 131072; the last one asks for
		// 18928 bytes.
		for (long offset = 0; offset < size; offset += BLOCK_SIZE)
			task.addStep(new ResourceRequest(name, path, offset, Math.min(BLOCK_SIZE, size - offset), size, crc, left), 3);
		addTask(task, false);
	}

	@Override
	protected boolean processStep(TaskItem step, int net, char sep) {
		ResourceRequest rr = (ResourceRequest) step.getPayload();
		// The fields are the resource name, the offset, the block size and a 0 for the CRC, each
		// followed by the separator.
		String req = String.format("Target=\"Resource.Download\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"DataID,DataBlockOffset,DataBlockSize,DataBlockCRC32\";Version=\"%d\";%c%s%c%d%c%d%c%d%c",
				0, AppClient.versionCode, sep, rr.name, sep, rr.offset, sep, rr.size, sep, 0, sep);
		DataResult r = sendRequest(net, req, sep);
		// Only a binary reply is written; an error or a text reply marks the step as failed.
		boolean ok = r != null && r.isBinary();
		if (ok) {
			try {
				RandomAccessFile f = new RandomAccessFile(rr.localPath, "rw");
				f.seek(rr.offset);
				f.write(r.response.binaryData);
				// Every step of one resource shares this set; removing this block's offset tracks
				// how many blocks are still missing.
				rr.left.remove(rr.offset);
				// the last block written ends the file at FileSize (an older, longer file leaves no tail); a file
				// that doesn't match FileCRC32 fails the task
				if (rr.left.isEmpty()) {
					// With no FileSize, the end is where this single write stopped.
					f.setLength(rr.fileSize > 0 ? rr.fileSize : f.getFilePointer());
					ok = rr.crc == 0 || CrcUtil.checksumFile(new File(rr.localPath)) == rr.crc;
				}
				f.close();
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
		}
		step.setState(ok ? TaskRunState.DONE : TaskRunState.ERROR);
		return ok;
	}
}
