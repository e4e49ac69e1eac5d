package cc.sync;

/**
 * One block of a resource download: the resource name and the local file it goes to.
 */
class ResourceRequest {
	String name;
	String localPath;
	long offset;
	long size;

	ResourceRequest(String name, String localPath, long offset, long size) {
		this.name = name;
		this.localPath = localPath;
		this.offset = offset;
		this.size = size;
	}
}
