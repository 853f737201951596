package com.teltatec.gte.adapter.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the profile with the directory fields that a SCIM store expects; the flattened field
 * names match the serialized form.
 */
public class DeviceUserProfileScim extends DeviceUserProfile {
	/*
	{
		"entryDN": "deviceFingerprint=176801592,ou=default,ou=Mobile Devices,ou=Data Sources",
		"objectClass": ["top", "deviceProfile"],
		"browserName": "Firefox",
		"browserMajorVersion": "64",
		"browserVersion": "64.0.0",
		"browserPlugins": ["ICA Client Extension 2.0.0.0", "Java Add-on for Internet Explorer, Firefox and Safari 8.1", "Shockwave Flash 32.0 r0"],
		"language": "en-US",
		"timezone": "Eastern Time; Tue Dec 18 2018 03:17:02 GMT+0000 (UTC)",
		"browserEngine": "Gecko",
		"browserEngineVersion": "64.0",
		"deviceOS": "Mac OS",
		"deviceOSVersion": "10.13",
		"deviceName": "Unknown",
		"deviceType": "Unknown",
		"deviceVendor": "Unknown",
		"deviceIsMobile": "No",
		"deviceFingerprint": 176801592,
		"mimeType": ["application/futuresplash", "application/x-rtsp-packetization", "application/x-shockwave-flash", "application/x-java-vm", "application/x-java-applet", "application/x-java-bean", "application/x-ica-2-beta", "application/msword", "application/msword;version=15.0000", "application/vnd.ms-excel", "application/vnd.ms-excel;version=15.0000", "application/rtf", "application/rtaudio", "application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint;version=15.0000", "application/x-java-applet;version=1.8", "application/x-java-bean;version=1.8", "application/x-java-vm;version=1.8", "application/x-msupdate", "application/x-tokenhandler", "application/x-itunes-plugin-handler", "application/x-java-applet;jpi-version=1.8.0_171", "application/x-java-bean;jpi-version=1.8.0_171", "application/x-java-vm;jpi-version=1.8.0_171", "text/x-amp-itunes-single-disc", "application/x-sharepoint-uccollab", "application/vnd.citrix.receiver.icaapplication", "application/x-icaapplication", "application/x-ica", "application/x-ica;version=2", "application/rtsp-tunnelled", "application/x-webmasters-manager"],
		"deviceUserSeen": {
			"ipaddress": "10.0.0.10",
			"timestamp": "2018-12-18T03:17:02.100Z"
		},
		"browserFingerprint": 176806124
	}
	*/

	@JsonProperty("entryDN")
	public String entryDN;

	/**
	 * Every instance starts with the two object classes; the anonymous subclass keeps an
	 * outer-instance reference.
	 */
	@JsonProperty("objectClass")
	public List<String> objectClass = new ArrayList<String>()
	{{
		// The order is top first, then deviceProfile, as in the serialized sample.
		add("top");
		add("deviceProfile");
	}};
	
	/**
	 * Builds the DN from the fingerprint, so call it only after deserialization has set
	 * deviceFingerprint. Example: fingerprint 176801592 and container "ou=default" give
	 * "deviceFingerprint=176801592,ou=default".
	 */
	public void setEntryDN(String deviceContainerDN) {
		this.entryDN = "deviceFingerprint=" + deviceFingerprint + "," + deviceContainerDN;
	}
}
