/*
 * Holds one block step of a download: the resource name, the target file, the block's offset and
 * length, and the values of the whole file.
 */
package cc.sync;

/**
 * One block of a resource download: the resource name and the local file it goes to.
 */
class ResourceRequest {
	String name;
	String localPath;
	long offset;
	long size;
	/** The whole file's FileSize and FileCRC32 (0: not given), and the offsets of its blocks not yet written. */
	long fileSize;
	int crc;
	java.util.Set<Long> left;

	ResourceRequest(String name, String localPath, long offset, long size, long fileSize, int crc, java.util.Set<Long> left) {
		this.name = name;
		this.localPath = localPath;
		this.offset = offset;
		this.size = size;
		this.fileSize = fileSize;
		this.crc = crc;
		this.left = left;
		// Each block adds its offset when it is built. download builds all the steps before
		// queuing the task, so the set is full before any block finishes.
		left.add(offset);
	}
}
