// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package org.sourceid.saml20.adapter.attribute;

/**
 * One attribute value handed along the authentication chain.
 */
public class AttributeValue {
	private final String value;

	public AttributeValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
