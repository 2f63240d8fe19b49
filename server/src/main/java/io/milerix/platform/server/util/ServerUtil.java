/*
 * Server-wide helpers; getApiVersion returns a fixed version path segment, the same string on
 * every call.
 */
package io.milerix.platform.server.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerUtil.class);
	
	public static String getApiVersion() {
		return "/api/v1";
	}


    
}
