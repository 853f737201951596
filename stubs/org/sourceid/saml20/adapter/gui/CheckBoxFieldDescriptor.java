// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package org.sourceid.saml20.adapter.gui;

public class CheckBoxFieldDescriptor extends FieldDescriptor {
	public CheckBoxFieldDescriptor(String name, String description) {
		super(name, description);
	}
}
