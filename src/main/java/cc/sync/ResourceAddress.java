/*
 * Turns a resource name into a file name by dropping everything up to the first colon; a name with
 * no colon is kept whole, since indexOf returns -1.
 */
package cc.sync;

/**
 * The local file name (in tempDir) of a named resource: "extern:a.b.apk" has the path "a.b.apk".
 */
class ResourceAddress {
	String path;

	ResourceAddress(String name) {
		this.path = name.substring(name.indexOf(':') + 1);
	}
}
