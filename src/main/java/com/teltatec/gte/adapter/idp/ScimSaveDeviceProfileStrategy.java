/*
 * Saves a device user profile to a SCIM endpoint by creating a new entry or updating an existing
 * one. save first copies the container DN onto the profile. It then searches the endpoint by
 * device fingerprint. If no entry id comes back, it POSTs the whole serialized profile; otherwise
 * it PATCHes only the deviceUserSeen record onto the entry it found. Both bodies sit inside the
 * same schemas envelope. Each HTTP step builds its own client with Basic auth from the stored
 * credentials and closes it when done. I/O and parse failures are logged and show up as an empty
 * id or a false result.
 */
package com.teltatec.gte.adapter.idp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.gte.adapter.data.DeviceUser;
import com.teltatec.gte.adapter.data.DeviceUserProfile;
import com.teltatec.gte.adapter.data.DeviceUserProfileScim;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;


import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Holds only configuration (container DN, endpoint, credentials, debug flag), so nothing from one
 * save carries into the next.
 */
public class ScimSaveDeviceProfileStrategy implements SaveDeviceProfileStrategy {

	private Log log = LogFactory.getLog(getClass());
	/**
	 * Gates only the verbose debug lines such as request bodies and search results; error logs,
	 * and the stack-trace debug calls in the catch blocks, are written whatever this flag is.
	 */
	private boolean debugLoggingEnabled = false;

	/**
	 * The container DN is stamped onto every profile in save; the other three are passed into each
	 * HTTP helper on every call.
	 */
	private String deviceContainerDN, scimEndpoint, basicAuthUsername, basicAuthPassword;

	public ScimSaveDeviceProfileStrategy(String deviceContainerDN, String scimendpoint, String username, String password, boolean isDebugLoggingEnabled) {
		this.deviceContainerDN = deviceContainerDN;
		this.scimEndpoint = scimendpoint;
		this.basicAuthUsername = username;
		this.basicAuthPassword = password;
		this.debugLoggingEnabled=isDebugLoggingEnabled;
	}
	
	public void setEnableDebugLogging(boolean isEnabled)
	{
		this.debugLoggingEnabled=isEnabled;
	}

	/**
	 * save reads the DN at its start, so a change here applies from the next save onward.
	 */
	public void setDeviceContainerDN(String deviceContainerDN) {
		this.deviceContainerDN = deviceContainerDN;
	}

	@Override
	public boolean save(DeviceUserProfile deviceUserProfile) {
		boolean success=false;
		DeviceUserProfileScim deviceUserProfileScim = (DeviceUserProfileScim) deviceUserProfile;
		//Add the DN needed for storage in PDS
		deviceUserProfileScim.setEntryDN(this.deviceContainerDN);
		
		long fingerPrint = deviceUserProfileScim.deviceFingerprint;
		String scimJson = "";
		// An empty id covers three cases: no match, a fingerprint of zero or less (the search is
		// skipped), or a failed search. All three lead to a create.
		String scimid = this.searchForDevice(this.scimEndpoint, this.basicAuthUsername, this.basicAuthPassword, fingerPrint);
		if (scimid.equals("")) { // Recognized or New User
			scimJson = this.serializeDeviceProfileString(deviceUserProfileScim);
			if(this.debugLoggingEnabled)
				log.debug("SCIM JSON body data for POST: "+scimJson);
			success=this.createDeviceProfileEntry(this.scimEndpoint, this.basicAuthUsername, this.basicAuthPassword, scimJson);
		}
		else { // Seen User
			// On update only the seen record is serialized, so the rest of the profile is not part
			// of the PATCH body.
			scimJson = this.serializeDeviceUserSeen(deviceUserProfileScim.deviceUserSeen);
			if(this.debugLoggingEnabled)
				log.debug("SCIM JSON body data for PATCH: "+scimJson);
			success=this.updateDeviceProfileEntry(this.scimEndpoint, this.basicAuthUsername, this.basicAuthPassword, scimJson,scimid);
		}
		return success;
	}
	
	/**
	 * Serializes the record, then wraps it twice. For example, {"a":1} becomes {"deviceUserSeen":
	 * [{"value":{"a":1}}]}, and that becomes the payload of the schema envelope. If serialization
	 * fails it returns an empty string, which updateDeviceProfileEntry rejects before sending
	 * anything.
	 */
	private String serializeDeviceUserSeen(DeviceUser deviceUser) {
		ObjectMapper objMapper=Util.getObjectMapper();
		String deviceUserSeen="";
		try {
			deviceUserSeen=objMapper.writeValueAsString(deviceUser);
			deviceUserSeen=this.wrapWithDeviceUserSeen(deviceUserSeen);
			deviceUserSeen=this.wrapWithSchemaElements(deviceUserSeen);
		} catch (JsonProcessingException ex) {
			log.error(ex.getMessage());
			log.debug(ex.getStackTrace());
		}	
		return deviceUserSeen;
		
	}

	/**
	 * If serialization fails this returns an empty string; createDeviceProfileEntry then logs an
	 * error and returns false without any request.
	 */
	private String serializeDeviceProfileString(DeviceUserProfileScim deviceUserProfileScim) {
		ObjectMapper objMapper=Util.getObjectMapper();
		String userDeviceProfileString="";
		try {
			userDeviceProfileString=objMapper.writeValueAsString(deviceUserProfileScim);
			//Wrap with schema places
			userDeviceProfileString=this.wrapWithSchemaElements(userDeviceProfileString);
		} catch (JsonProcessingException ex) {
			log.error(ex.getMessage());
			log.debug(ex.getStackTrace());
		}	
		return userDeviceProfileString;
	}
	
	private String wrapWithDeviceUserSeen(String jsondata)
	{
		// The seen record becomes the value of the only element in a one-element deviceUserSeen
		// array.
		String prefix="{\"deviceUserSeen\": [{\"value\":";
		String suffix="}]}";
		return prefix+jsondata+suffix;
	}
	
	/**
	 * Tracing the input {"x":1} gives { "schemas":[core,
	 * ldap],"urn:unboundid:schemas:scim:ldap:1.0": {"x":1}}. The extension key names the payload
	 * object, and the trailing brace closes the outer object. The input must be one complete JSON
	 * value, or the result is not valid JSON.
	 */
	private String wrapWithSchemaElements(String jsondata)
	{
		String schemaList="{ \"schemas\":[\"urn:scim:schemas:core:1.0\",\"urn:unboundid:schemas:scim:ldap:1.0\"],";
		String schemaroot="\"urn:unboundid:schemas:scim:ldap:1.0\": ";
		String endTag = "}";
		return schemaList + schemaroot + jsondata + endTag;
	}

	private String searchForDevice(String scimEndpoint,String username, String password, long deviceFingerPrint) {
		String scimid="";
		if(this.debugLoggingEnabled)
			log.debug("Searching for existing fingerPrint: "+deviceFingerPrint);
		HttpClient httpClient = null;
		try {
			httpClient=this.createHttpClient();
		} catch (Exception ex) {
			log.error("Error creating http client!");
			log.error(ex.getMessage());
			log.debug(ex.getStackTrace());
		}
		
		HttpGet getrequest = null; // Will need to be created later after parameters have been formated
		HttpResponse response; // Response to save
		
		// A fingerprint of zero or less sends no query and returns the empty id, which save treats
		// as not found.
		if(deviceFingerPrint>0)
		{
			// Spaces in the filter are written as %20. A fingerprint of 12345 gives
			// ?filter=deviceFingerprint%20eq%2012345&attributes=deviceFingerprint. The long is
			// appended as plain decimal digits, so it needs no further encoding.
			String requestQueryParameters = "?filter=deviceFingerprint%20eq%20"+deviceFingerPrint+"&attributes=deviceFingerprint";
			try {
				getrequest = new HttpGet(scimEndpoint+requestQueryParameters);
				String authHeader = this.getBasicAuthHeader(username, password);
				getrequest.setHeader("Authorization", authHeader);
				response = httpClient.execute(getrequest);
				String result=Util.getHttpResponseContent(response);
				ObjectMapper objMapper=Util.getObjectMapper();
				TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>(){};
				// Parses the body into a generic map. A JSON number for totalResults arrives as a
				// boxed number, which is why the check below goes through toString before
				// parseInt.
				HashMap<String,Object> mapresults = objMapper.readValue(result, typeRef);
				if(this.debugLoggingEnabled)
					log.debug("Stupid map results:"+mapresults.toString() );
				if(mapresults.containsKey("totalResults"))
				{
					if(this.debugLoggingEnabled)
						log.debug("Number of entries found: "+mapresults.get("totalResults"));
					// If several entries match, only the id of the first element in Resources is
					// used.
					if(Integer.parseInt(mapresults.get("totalResults").toString())>0)
					{
						ArrayList resourcesList = (ArrayList) mapresults.get("Resources");
						if(resourcesList.size()>0)
						{
							HashMap<String,Object> resourcesMap = (HashMap<String,Object>) resourcesList.get(0);
							scimid=resourcesMap.get("id").toString();
						}
						if( this.debugLoggingEnabled)
							log.debug("Resources object type"+mapresults.get("Resources").getClass());
						
					}
				}
				else
				{
					// A response without totalResults counts as an error. The id stays empty, so
					// save goes on to a create.
					log.error("Error verifying if fingerprint: "+deviceFingerPrint+" exists.");
					log.debug("HTTP Response: "+result);
				}
			} catch (UnsupportedEncodingException ex) {
				log.error(ex.getMessage());
				log.debug(ex.getStackTrace());
			} catch (ClientProtocolException ex) {
				log.error("Failed to make POST request.");
				log.error(ex.getMessage());
				log.debug(ex.getStackTrace());
			} catch (IOException ex) {
				log.error("Failed to make POST request.");
				log.error(ex.getMessage());
				log.debug(ex.getStackTrace());
			}
		}
		// The catches above do not rethrow, so the client is closed after caught failures as well
		// as after success.
		HttpClientUtils.closeQuietly(httpClient);
		return scimid;
	}
	
	private boolean updateDeviceProfileEntry(String scimEndpoint, String username, String password, String jsondata, String scimid) {
		
		if(this.debugLoggingEnabled)
			log.debug("Saving client environment data to PD using SCIM!");
		
		HttpClient httpClient = null;
		try {
			httpClient=this.createHttpClient();
		} catch (Exception ex) {
			log.error("Error creating http client!");
			log.error(ex.getMessage());
			log.debug(ex.getStackTrace());
		}
		
		boolean success=false;
		HttpPatch patchrequest = null; // Will need to be created later after parameters have been formated
		HttpResponse response; // Response to save
		// An empty body means serialization failed upstream; no request is sent and the result
		// stays false.
		if(jsondata.length()>0)
		{
			//PATCH the device user seen
			patchrequest = new HttpPatch(scimEndpoint+"/"+scimid);			
			String authHeader = getBasicAuthHeader(username, password);			
			patchrequest.setHeader("Authorization", authHeader);
			patchrequest.setHeader("Content-Type", "application/json");		
			try {
				StringEntity stringData = new StringEntity(jsondata, StandardCharsets.UTF_8);
				patchrequest.setEntity(stringData);
				response = httpClient.execute(patchrequest);

				// Only 204 No Content counts as success; any other status, including 200, is
				// logged with the raw response body and returns false.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
					log.info("Success updating the user!");
					success=true;
				} else {
					log.error(
							"Failed to create the user. Status code: " + response.getStatusLine().getStatusCode());
					String result=Util.getHttpResponseContent(response);
					log.debug("Raw Error Msg: "+result);
				}
			} catch (UnsupportedEncodingException ex) {
				log.error(ex.getMessage());
				log.debug(ex.getStackTrace());
			} catch (ClientProtocolException ex) {
				log.error("Failed to make PATCH request.");
				log.error(ex.getMessage());
				log.debug(ex.getStackTrace());
			} catch (IOException ex) {
				log.error("Failed to make PATCH request.");
				log.error(ex.getMessage());
				log.debug(ex.getStackTrace());
			}
		}
		else
		{
			log.error("The user's client data was not captured or in JSON format.");
		}
		HttpClientUtils.closeQuietly(httpClient);
		return success;
	}
	
	
	private boolean createDeviceProfileEntry(String scimEndpoint, String username, String password, String jsondata) {
		
		if(this.debugLoggingEnabled)
			log.debug("Saving client environment data to PD using SCIM!");
		
		HttpClient httpClient = null;
		try {
			httpClient=this.createHttpClient();
		} catch (Exception ex) {
			log.error("Error creating http client!");
			log.error(ex.getMessage());
			log.debug(ex.getStackTrace());
		}
		
		boolean success=false;
		HttpPost postrequest = null; // Will need to be created later after parameters have been formated
		HttpResponse response; // Response to save
		// An empty body means serialization failed upstream; no request is sent and the result
		// stays false.
		if(jsondata.length()>0)
		{
			// POST the new device profile
			postrequest = new HttpPost(scimEndpoint);			
			String authHeader = getBasicAuthHeader(username, password);			
			postrequest.setHeader("Authorization", authHeader);
			postrequest.setHeader("Content-Type", "application/json");		
			try {
				StringEntity stringData = new StringEntity(jsondata, StandardCharsets.UTF_8);
				postrequest.setEntity(stringData);
				response = httpClient.execute(postrequest);

				// Only 201 Created counts as success; any other status is logged with the raw
				// response body and returns false.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					log.info("Success creating the user!");
					success=true;
				} else {
					log.error(
							"Failed to create the user. Status code: " + response.getStatusLine().getStatusCode());
					String result=Util.getHttpResponseContent(response);
					log.debug("Raw Error Msg: "+result);
				}
			} catch (UnsupportedEncodingException ex) {
				log.error(ex.getMessage());
				log.debug(ex.getStackTrace());
			} catch (ClientProtocolException ex) {
				log.error("Failed to make POST request.");
				log.error(ex.getMessage());
				log.debug(ex.getStackTrace());
			} catch (IOException ex) {
				log.error("Failed to make POST request.");
				log.error(ex.getMessage());
				log.debug(ex.getStackTrace());
			}
		}
		else
		{
			log.error("The user's client data was not captured or in JSON format.");
		}
		HttpClientUtils.closeQuietly(httpClient);
		return success;
	}
	
	/**
	 * Builds a new client on every call, which the caller closes, with cookies off so no session
	 * state carries across requests. useSystemProperties picks up JVM-wide proxy and TLS trust
	 * store settings.
	 */
	private HttpClient createHttpClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();

		HttpClient httpClient = HttpClientBuilder.create().disableCookieManagement().useSystemProperties()
				.build();

		requestFactory.setHttpClient(httpClient);
		return httpClient;
	}

	/**
	 * Joins the credentials with a colon and Base64-encodes them: user "a" and password "b" give
	 * "a:b", and so "Basic YTpi". getBytes uses the platform default charset, so the bytes for
	 * non-ASCII credentials depend on the JVM's setting.
	 */
	private String getBasicAuthHeader(String username, String password) {
		String auth = username + ":" + password;
		byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes());
		return "Basic " + new String(encodedAuth);
	}

}
