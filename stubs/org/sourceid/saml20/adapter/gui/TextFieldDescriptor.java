// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package org.sourceid.saml20.adapter.gui;

public class TextFieldDescriptor extends FieldDescriptor {
	public TextFieldDescriptor(String name, String description) {
		super(name, description);
	}

	/**
	 * The flag marks a field whose value the console hides, such as a password.
	 */
	public TextFieldDescriptor(String name, String description, boolean encrypted) {
		super(name, description);
	}
}
