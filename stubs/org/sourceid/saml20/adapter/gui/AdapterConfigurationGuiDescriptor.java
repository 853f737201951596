// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration fields of an adapter, in the order the console shows them.
 */
public class AdapterConfigurationGuiDescriptor {
	private final List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();

	public AdapterConfigurationGuiDescriptor(String description) {
	}

	public void addField(FieldDescriptor field) {
		fields.add(field);
	}

	public List<FieldDescriptor> getFields() {
		return fields;
	}
}
