// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package com.teltatec.sdk;

import java.util.Map;

/**
 * What an adapter answers the host: a status, and on success the user and its attributes.
 */
public class AuthnAdapterResponse {
	public enum AUTHN_STATUS {
		SUCCESS, IN_PROGRESS, FAILURE
	}

	private AUTHN_STATUS authnStatus;
	private String username;
	private Map<String, Object> attributeMap;

	public AUTHN_STATUS getAuthnStatus() {
		return authnStatus;
	}

	public void setAuthnStatus(AUTHN_STATUS authnStatus) {
		this.authnStatus = authnStatus;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Map<String, Object> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, Object> attributeMap) {
		this.attributeMap = attributeMap;
	}
}
