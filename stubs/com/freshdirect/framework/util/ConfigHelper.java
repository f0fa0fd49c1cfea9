/*
 * Stand-in for ConfigHelper of an outside framework that no registry serves. It holds only the
 * member that APIClient calls.
 */
package com.freshdirect.framework.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigHelper {
	/**
	 * Reads the resource <code>name</code> through the class loader into a new Properties whose
	 * defaults are <code>defaults</code>. Throws IOException when there is no such resource.
	 */
	public static Properties getPropertiesFromClassLoader(String name, Properties defaults) throws IOException {
		InputStream in = ConfigHelper.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("No resource " + name + " on the class path");
		}
		Properties p = new Properties(defaults);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}
}
