package com.teltatec.gte.adapter.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class DeviceUserProfile {

	/*
		 {
		"browser": {
			"name": "Firefox",
			"majorversion": "59",
			"version": "59.0.3"
		},
		"browserPlugin": ["ICA Client Extension 2.0.0.0", "Microsoft Office 15.31", "Microsoft Unified Communications 15.0.4493.1000", "Citrix ActiveX Plug-in 19.1.0.0", "Citrix HDX Detect", "Citrix Online Plug-in", "Citrix Receiver Inline Detection", "Citrix Receiver Inline Detection Japanese", "Java Add-on for Internet Explorer, Firefox and Safari 8.1", "Shockwave Flash 19.0 r0"],
		"language": "en-US",
		"timezone": "Eastern Time; Sat Sep 08 2018 18:35:01 GMT+0000 (UTC)",
		"engine": {
			"name": "Gecko",
			"version": "59.0.3"
		},
		"os": {
			"name": "Windows",
			"version": "Unknown"
		},
		"device": {
			"name": "Unknown",
			"type": "Unknown",
			"vendor": "Unknown",
			"ismobile": "No",
			"useragent": "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:59.0) Gecko/20100101 Firefox/59.0",
			"canvas": "54.0000:53.0000:5.0000:62.0000:17.0000:55.0000:64.0000:53.0000:25.0000:25.0000",
			"cpu": "4",
			"fingerprint": 176772298
		},
		"screen": {
			"currentresolution": "1920 x 1200",
			"availableresolution": "1920 x 1200",
			"colordepth": 24,
			"xdpi": "96",
			"ydpi": "96"
		},
		"mimeType": ["application/futuresplash Futuresplash application handled by Shockwave Flash (shockwave-flash)", "application/x-xpinstall application handled by application/x-xpinstall-handler (application/x-xpinstall-handler)", "application/x-itunes-plugin-handler application handled by Unknown", "application/x-java-jnlp-file application handled by application/x-java-jnlp-file-handler (application/x-java-jnlp-file-handler)", "application/x-java-vm application handled by application/x-java-vm-npruntime (application/x-java-vm-npruntime)", "application/x-java-applet application handled by application/x-java-vm-npruntime (application/x-java-vm-npruntime)", "application/x-java-bean application handled by application/x-java-vm-npruntime (application/x-java-vm-npruntime)", "application/x-java-applet;version=1.8 application handled by application/x-java-vm-npruntime (application/x-java-vm-npruntime)", "application/x-java-bean;version=1.8 application handled by application/x-java-vm-npruntime (application/x-java-vm-npruntime)", "application/x-java-vm;version=1.8 application handled by application/x-java-vm-npruntime (application/x-java-vm-npruntime)", "application/x-java-applet;jpi-version=1.8.0_171 application handled by application/x-java-vm-npruntime (application/x-java-vm-npruntime)", "application/x-java-bean;jpi-version=1.8.0_171 application handled by application/x-java-vm-npruntime (application/x-java-vm-npruntime)", "application/x-java-vm;jpi-version=1.8.0_171 application handled by application/x-java-vm-npruntime (application/x-java-vm-npruntime)", "application/x-shockwave-flash application handled by Shockwave Flash (shockwave-flash)", "application/futuresplash application handled by Unknown", "application/vnd.citrix.receiver.icaapplication application handled by Unknown", "application/x-icaapplication application handled by Unknown", "application/x-ica application handled by Unknown", "application/x-ica;version=2 application handled by Unknown", "application/msword application handled by Unknown", "application/msword;version=15.0000 application handled by Unknown", "application/vnd.ms-excel application handled by Unknown", "application/vnd.ms-excel;version=15.0000 application handled by Unknown", "application/rtaudio application handled by Microsoft Unified Communications Device Plugin (microsoft-rtc-plugin)", "application/rtf application handled by Unknown", "application/vnd.ms-powerpoint application handled by Unknown", "application/vnd.ms-powerpoint;version=15.0000 application handled by Unknown", "application/x-sharepoint-uccollab application handled by Microsoft Unified Communications Plugin (unicollab1project)", "application/x-atdh application handled by Unknown", "application/x-debseg application handled by Unknown", "application/x-msupdate application handled by Unknown", "application/x-rar-compressed application handled by Unknown", "application/x-silverlight application handled by Unknown", "application/x-silverlight-2 application handled by Unknown", "application/x-tokenhandler application handled by Unknown", "application/x-webmasters-manager application handled by Unknown", "application/x-zip-compressed application handled by Unknown"],
		"storage": {
			"cookies": true,
			"local": true,
			"session": true
		},
		"browserFingerprint": 176794157
	}
	*/
	
	//User profile
	public DeviceUserProfile() {
		
	}
	
	/**
	 * Sets the fingerprint directly; the int widens into the long field.
	 */
	public DeviceUserProfile(int deviceFingerprint) {
		this.deviceFingerprint = deviceFingerprint;
	}
	
	/**
	 * These three are filled only by unpackBrowser, not by matching JSON names, since the input
	 * nests them under "browser".
	 */
	public String browserName;
	public String browserMajorVersion;
	public String browserVersion;
	
	/**
	 * Raw list: Jackson fills it with whatever element types the JSON array holds, strings in
	 * practice.
	 */
	@JsonProperty("browserPlugin")
	public List browserPlugins;
	
	@JsonProperty("language")
	public String language;
	
    @JsonProperty("timezone")
	public String timezone;

	/**
	 * Filled by unpackEngine from the nested "engine" object.
	 */
	public String browserEngine;
	public String browserEngineVersion;
	
	
	/**
	 * The device and OS fields below are filled by unpackOS and unpackDevice, never bound
	 * directly.
	 */
	public String deviceOS;
	public String deviceOSVersion;
	
	public String deviceName;
	public String deviceType;
	public String deviceVendor;
	
	/**
	 * Kept as the text the client sends in "ismobile", such as "No".
	 */
	public String deviceIsMobile;
	public String deviceUserAgent;
	public String deviceCanvas;
	public String deviceCpu;
	/**
	 * Written both by the constructor and by unpackDevice; during deserialization the JSON value
	 * wins.
	 */
	public long deviceFingerprint;
	
	/**
	 * Filled by unpackScreen; colour depth must arrive as a JSON integer.
	 */
	public String screenResolution;
	public String screenAvailableResolution;
	public long screenColorDepth;
	public String screenXDPI;
	public String screenYDPI;
	
	/**
	 * Kept as sent, so each entry may carry a "handled by" suffix from the client.
	 */
	@JsonProperty("mimeType")
	public List mimeType;
	
	/**
	 * Set from the nested "storage" object; a missing key throws when unboxed into these
	 * primitives.
	 */
	public boolean storageSupportsCookies;
	public boolean storageSupportsLocal;
	public  boolean storageSupportsSession;
	
	@JsonProperty("deviceUserSeen")
	public DeviceUser deviceUserSeen;
	
	/**
	 * Jackson calls this setter with the "browser" object as a map; missing keys leave the fields
	 * null.
	 */
	@JsonProperty("browser")
	private void unpackBrowser(Map<String,Object> browser) {
	  this.browserName = (String)browser.get("name");
	  this.browserMajorVersion = (String)browser.get("majorversion");
	  this.browserVersion = (String)browser.get("version");
	}
	
	@JsonProperty("engine")
	private void unpackEngine(Map<String,Object> engine) {
	  this.browserEngine = (String)engine.get("name");
	  this.browserEngineVersion = (String)engine.get("version");
	}
	
	@JsonProperty("os")
	private void unpackOS(Map<String,Object> os) {
	  this.deviceOS = (String)os.get("name");
	  this.deviceOSVersion = (String)os.get("version");
	}
	
	/**
	 * Every cast here must match the JSON type Jackson produced; a wrong type throws
	 * ClassCastException, and a missing fingerprint throws NullPointerException on unboxing.
	 */
	@JsonProperty("device")
	private void unpackDevice(Map<String,Object> device) {
	  this.deviceName = (String)device.get("name");
	  this.deviceType = (String)device.get("type");
	  this.deviceVendor = (String)device.get("vendor");
	  this.deviceIsMobile = (String)device.get("ismobile");
	  this.deviceUserAgent = (String)device.get("useragent");
	  this.deviceCanvas = (String)device.get("canvas");
	  this.deviceCpu = (String)device.get("cpu");
	  // Jackson yields Integer for small numbers such as 176772298, so the Long cast depends on
	  // how the mapper from Util is configured.
	  this.deviceFingerprint = (Long)device.get("fingerprint");
	}
	
	@JsonProperty("screen")
	private void unpackScreen(Map<String,Object> screen) {
		this.screenResolution = (String)screen.get("currentresolution");
		this.screenAvailableResolution = (String)screen.get("availableresolution");
		// Same as the fingerprint: a colour depth of 24 only casts to Long if the mapper produces
		// longs.
		this.screenColorDepth = (Long)screen.get("colordepth");
		this.screenXDPI = (String)screen.get("xdpi");
		this.screenYDPI = (String)screen.get("ydpi");
	}
	
	/**
	 * All three keys must be present booleans, or the unboxing assignment throws.
	 */
	@JsonProperty("storage")
	private void unpackStorage(Map<String,Object> storage) {
		this.storageSupportsCookies = (Boolean)storage.get("cookies");
		this.storageSupportsLocal = (Boolean)storage.get("local");
		this.storageSupportsSession = (Boolean)storage.get("session");
	}
}
