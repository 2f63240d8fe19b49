package io.milerix.platform.metadb.server.util;

public class ServerUtil {

	/**
	 * Base path of the MetaDB routes, the one the platform's MetaDB client calls (/api/v1/metadata/find, ...).
	 * Leading slash, no trailing slash.
	 */
	public static String getApiVersion() {
		return "/api/v1/metadata";
	}
}
