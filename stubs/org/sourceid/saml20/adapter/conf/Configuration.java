// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package org.sourceid.saml20.adapter.conf;

import java.util.HashMap;
import java.util.Map;

/**
 * The values an administrator gave the adapter's fields, by field name.
 */
public class Configuration {
	private final Map<String, String> fieldValues = new HashMap<String, String>();

	/**
	 * Called by the host when it fills the configuration.
	 */
	public void setFieldValue(String name, String value) {
		fieldValues.put(name, value);
	}

	public String getFieldValue(String name) {
		return fieldValues.get(name);
	}

	public boolean getBooleanFieldValue(String name) {
		return Boolean.parseBoolean(fieldValues.get(name));
	}
}
