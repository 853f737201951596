// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package com.teltatec.sdk;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * An authentication adapter that the host loads, configures and calls in its login chain.
 */
public interface IdpAuthenticationAdapterV2 {
	IdpAuthnAdapterDescriptor getAdapterDescriptor();

	void configure(Configuration configuration);

	Map<String, Object> getAdapterInfo();

	AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters) throws AuthnAdapterException, IOException;

	Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException;

	boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath) throws AuthnAdapterException, IOException;
}
