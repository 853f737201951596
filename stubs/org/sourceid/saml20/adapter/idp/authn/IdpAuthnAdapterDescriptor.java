// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package org.sourceid.saml20.adapter.idp.authn;

import com.teltatec.sdk.IdpAuthenticationAdapterV2;

import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

/**
 * Describes an adapter to the host: its name, the attributes it exposes and its configuration
 * fields. The two flags are kept by the host alone and are not read here.
 */
public class IdpAuthnAdapterDescriptor {
	private final String name;
	private final Set<String> attributeContract;
	private final AdapterConfigurationGuiDescriptor guiDescriptor;

	public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapterV2 adapter, String name, Set<String> attributeContract, boolean firstFlag, AdapterConfigurationGuiDescriptor guiDescriptor, boolean secondFlag) {
		this.name = name;
		this.attributeContract = attributeContract;
		this.guiDescriptor = guiDescriptor;
	}

	public String getName() {
		return name;
	}

	public Set<String> getAttributeContract() {
		return attributeContract;
	}

	public AdapterConfigurationGuiDescriptor getGuiDescriptor() {
		return guiDescriptor;
	}
}
