package cc.sync;

/**
 * Where a named resource lives on the server: "extern:a.b.apk" has the path "a.b.apk".
 */
class ResourceAddress {
	String path;

	ResourceAddress(String name) {
		this.path = name.substring(name.indexOf(':') + 1);
	}
}
