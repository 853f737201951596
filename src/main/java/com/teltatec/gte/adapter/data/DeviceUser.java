/*
 * Holds one device sighting's user, IP address and timestamp as three strings read from same-named
 * JSON keys.
 */
package com.teltatec.gte.adapter.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceUser {

	 /*
	 "deviceUserSeen": {
		"username": "demo",
		"ipaddress": "10.0.0.10",
		"timestamp": "2017-12-31T23:59:59.999Z"
	}
	*/
	 
	@JsonProperty("username")
	public String username;

	@JsonProperty("ipaddress")
	public String ipaddress;

	/**
	 * Kept as the text received; nothing here parses it.
	 */
	@JsonProperty("timestamp")
	public String timestamp;
	
}
