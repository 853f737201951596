// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package org.sourceid.saml20.adapter.gui;

/**
 * A configuration field as the host's admin console shows it.
 */
public abstract class FieldDescriptor {
	private final String name;
	private final String description;
	private String defaultValue;

	protected FieldDescriptor(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
