/*
 * Takes a client's browser and device profile, arriving either as a form post or as a chained
 * attribute, stores it twice and then logs the user in. configure copies the admin settings into
 * instance fields that every lookupAuthN call reads. lookupAuthN finds pf.envdata through
 * getEnvData; if there is none it renders the capture form through renderForm and stays
 * IN_PROGRESS. Otherwise it base64-decodes the data to JSON, saves it to SCIM and then to the
 * file, each through its own DeviceProfileContext. Either failure returns FAILURE, and only when
 * both succeed does it return SUCCESS with the username. configure must run before lookupAuthN,
 * because renderForm reads the template name from the stored configuration.
 */
package com.teltatec.gte.adapter.idp;

import com.teltatec.gte.adapter.data.DeviceUserProfile;
import com.teltatec.gte.adapter.data.DeviceUserProfileScim;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.locale.LanguagePackMessages;
import com.teltatec.sdk.locale.LocaleUtil;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * One instance serves every request with the last configuration applied; nothing per user is
 * stored between calls.
 */
public class IntersetAdapter implements IdpAuthenticationAdapterV2 {
	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Only attribute the descriptor exposes; a successful lookupAuthN fills it with the chained
	 * userid.
	 */
	private static final String ATTR_USERNAME = "username";
	/**
	 * Used both as an HTTP request parameter name and as a chained attribute key; getEnvData
	 * checks the request parameter first.
	 */
	private static final String ATTR_ENV_DATA = "pf.envdata";
	private static final String ATTR_ENTRYUUID = "entryUUID";
	/**
	 * These strings are the field labels shown in the admin console and also the keys configure
	 * reads values by, so renaming one loses its stored value.
	 */
	private static final String FILE_LOCATION = "Environment Data File Location";
	private static final String SCIM_ENDPOINT = "SCIM ENDPOINT";
	private static final String SCIM_SERVER_USERNAME = "SCIM Username";  // User name to authenticate to SCIM server
	private static final String SCIM_SERVER_PASSWORD = "SCIM Password";  // User password to authenticate to SCIM server
	private static final String SCIM_CONTAINER_DN = "Device Container DN"; // Location of where to store the device profiles
	private static final String HTML_FORM_TEMPLATE = "HTML Form Template Name";
	private static final String ENABLE_DEBUG_LOGGING = "Enable Debug Logging";

	/**
	 * Empty until configure copies the admin values in.
	 */
	private String fileLocation = "";
	private String scimEndpoint = "";
	private String scimUserName = "";
	private String scimPassword = "";
	private String deviceContainerDN = "";
	private boolean debugLoggingEnabled = false;

	// The descriptor object.
	private final IdpAuthnAdapterDescriptor descriptor;
	/**
	 * Null until configure; renderForm dereferences it, so a form render before configure throws
	 * NullPointerException.
	 */
	private Configuration configuration = null;

	// Constructor used to construct metadata describing this plugin
	public IntersetAdapter() {
		// Create an AdapterConfigurationGuiDescriptor to describe plugin configuration
		// fields and how they should be
		// presented in the administrative console.

		// Create a ConfigurationField for each plugin configuration field and add it to
		// the plugin descriptor.
		final TextFieldDescriptor envdataFileLocation = new TextFieldDescriptor(FILE_LOCATION, "Location (absolute) of the file that will contain the user's client environment data.");
		final TextFieldDescriptor scimEndpoint = new TextFieldDescriptor(SCIM_ENDPOINT, "The SCIM resource endpoint where users are managed.");
		final TextFieldDescriptor scimusername = new TextFieldDescriptor(SCIM_SERVER_USERNAME, "The username used to authenticate to the SCIM resource.");
		final TextFieldDescriptor scimpassword = new TextFieldDescriptor(SCIM_SERVER_PASSWORD, "The password used to authenticate to the SCIM resource.", true);
		final TextFieldDescriptor deviceContainerDN = new TextFieldDescriptor(SCIM_CONTAINER_DN, "The container where the device entries will be stored.");
		final TextFieldDescriptor htmlformtemplate = new TextFieldDescriptor(HTML_FORM_TEMPLATE, "The html form template that will capture the environment variable.)");
		// Unlike the other fields, this one is not copied in configure; renderForm reads it from
		// the configuration on each render.
		htmlformtemplate.setDefaultValue("interset.min.capture.template.html");

		final CheckBoxFieldDescriptor enableDebugLoggingField = new CheckBoxFieldDescriptor(ENABLE_DEBUG_LOGGING, "Log debug logging for troubleshooting.");

		final AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("Configure both the log and the SCIM resource location where the user's client environment is stored.");
		guiDescriptor.addField(envdataFileLocation);
		guiDescriptor.addField(scimEndpoint);
		guiDescriptor.addField(scimusername);
		guiDescriptor.addField(scimpassword);
		guiDescriptor.addField(deviceContainerDN);
		guiDescriptor.addField(htmlformtemplate);
		guiDescriptor.addField(enableDebugLoggingField);

		// Specify attributes that this IdP adapter exposes to SP adapters in this
		// IdP's configuration.
		final Set<String> attrs = new HashSet<String>();
		// Only username is advertised, matching the single named attribute put in the success
		// response.
		attrs.add(ATTR_USERNAME);		

		// Built once in the constructor and returned unchanged by getAdapterDescriptor.
		descriptor = new IdpAuthnAdapterDescriptor(this, "Interset Adapter", attrs, true, guiDescriptor, false);
	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return descriptor;
	}

	@Override
	public boolean logoutAuthN(final Map authnIdentifiers, final HttpServletRequest req, final HttpServletResponse resp, final String resumePath) throws AuthnAdapterException, IOException {
		// Single logout is not supported.
		return true;
	}

	@Override
	public void configure(final Configuration configuration) {
		this.configuration = configuration;
		fileLocation = configuration.getFieldValue(FILE_LOCATION);
		scimEndpoint = configuration.getFieldValue(SCIM_ENDPOINT);
		scimUserName = configuration.getFieldValue(SCIM_SERVER_USERNAME);
		scimPassword = configuration.getFieldValue(SCIM_SERVER_PASSWORD);
		deviceContainerDN = configuration.getFieldValue(SCIM_CONTAINER_DN);
		debugLoggingEnabled = configuration.getBooleanFieldValue(ENABLE_DEBUG_LOGGING);
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		// Return null to use default adapter descriptor.
		return null;
	}

	@Override
	public AuthnAdapterResponse lookupAuthN(final HttpServletRequest req, final HttpServletResponse resp, final Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
		// May be null or empty; then DeviceProfileContext keeps any username already in the JSON,
		// and the response carries a null username.
		final String userid = (String)inParameters.get("com.teltatec.adapter.input.parameter.userid");
		@SuppressWarnings("unchecked")
		final Map<String, AttributeValue> chainedAttributes = (Map<String, AttributeValue>)inParameters.get("com.teltatec.adapter.input.parameter.chained.attributes");
		
		// Logs every chained attribute name and value, which can include the raw encoded
		// environment data.
		if (debugLoggingEnabled) {
			// Display all the values that was passed in among the dataset from prior adapters.
			for (final String name : chainedAttributes.keySet()) {
				log.debug("name: " + name);  // For doing some debugging to determine what values were passed.
				log.debug("value: " + chainedAttributes.get(name));
			}
		}

		/* Get the environment data that was passed in from a prior adapter.
		 * There should be only one matching attribute (pf.envdata).
		 * */
		final Map<String, AttributeValue> envdataMap = chainedAttributes.entrySet().stream().filter(p -> p.getKey().equals(ATTR_ENV_DATA))
				.collect(Collectors.toMap(map -> map.getKey(), map -> map.getValue()));

		final String envPostParameter = req.getParameter(ATTR_ENV_DATA);
		// A posted form value takes priority over a chained attribute of the same name.
		final AttributeValue envdataAttrValue = getEnvData(envPostParameter, envdataMap);

		final AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		// With no environment data, the rendered form is the response and the status stays
		// IN_PROGRESS; a later call carrying pf.envdata takes the other branch.
		if (envdataAttrValue == null) {
			// No environment data to process.
			log.error("The " + ATTR_ENV_DATA + " was not found. Rendering html form.");
			renderForm(req, resp, inParameters);
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		} else {
			// Decode the string.
			final byte[] decoded = Base64.getMimeDecoder().decode(envdataAttrValue.getValue());
			// The form encodes the JSON as UTF-8.
			final String decodedString = new String(decoded, StandardCharsets.UTF_8);

			if (debugLoggingEnabled) {
				log.debug("Decoded client environment data: " + decodedString);
			}
			
			// Logged at info on every save, whether or not debug logging is on.
			log.info("Username: " + userid);
			
			// Save to SCIM directory resource.
			final ScimSaveDeviceProfileStrategy scimSaveDeviceProfileStrategy = new ScimSaveDeviceProfileStrategy(deviceContainerDN, scimEndpoint, scimUserName, scimPassword, debugLoggingEnabled);
			// mapJson parses into the profile's own class, so passing DeviceUserProfileScim makes
			// the SCIM copy carry entryDN and objectClass.
			DeviceProfileContext deviceProfileContext = new DeviceProfileContext(new DeviceUserProfileScim());
			deviceProfileContext.setSaveDeviceProfileStrategy(scimSaveDeviceProfileStrategy);
			
			// Parses the JSON, writes userid into deviceUserSeen when it is non-empty, then calls
			// the strategy; a parse or save failure returns false.
			final boolean scimOperationSuccess = deviceProfileContext.saveDeviceProfile(decodedString, userid);
			// SCIM is written first, so a SCIM failure stops the request before anything reaches
			// the file.
			if (scimOperationSuccess == false) {
				// Abort.
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
			}
			
			// Save to file system.
			final FileSaveDeviceProfileStrategy saveDeviceProfileToFile = new FileSaveDeviceProfileStrategy(fileLocation, debugLoggingEnabled);			
			// A fresh context and a plain DeviceUserProfile make the same JSON be parsed again, so
			// the file line has no entryDN or objectClass.
			deviceProfileContext = new DeviceProfileContext(new DeviceUserProfile());
			deviceProfileContext.setSaveDeviceProfileStrategy(saveDeviceProfileToFile);
			final boolean fileOperationSuccess = deviceProfileContext.saveDeviceProfile(decodedString, userid);			
			// A file failure fails the login even though the SCIM copy is already stored; nothing
			// undoes it.
			if (fileOperationSuccess == false) {
				// Abort.
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
			}

			final HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.put(ATTR_USERNAME, userid);
			authnAdapterResponse.setUsername(userid);
			// Records the authentication instant as the current epoch milliseconds, boxed as a
			// Long.
			attributes.put("org.sourceid.saml20.adapter.idp.authn.authnInst", System.currentTimeMillis());
			authnAdapterResponse.setAttributeMap(attributes);

			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
		}

		return authnAdapterResponse;
	}

	@Override
	public Map lookupAuthN(final HttpServletRequest req, final HttpServletResponse resp, final String partnerSpEntityId, final AuthnPolicy authnPolicy, final String resumePath)
			throws AuthnAdapterException, IOException {
		throw new UnsupportedOperationException();
	}

	private void renderForm(final HttpServletRequest req, final HttpServletResponse resp, final Map<String, Object> inParameters) throws AuthnAdapterException {
		final Map<String, Object> params = new HashMap<>();
		// Passes the caller's resume path to the template under resumePath.
		params.put("resumePath", inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
		params.put("ok", "pf.ok");
		params.put("cancel", "pf.cancel");

		// For localization.
		final Locale userLocale = LocaleUtil.getUserLocale(req);
		final LanguagePackMessages lpm = new LanguagePackMessages("pingfederate-messages", userLocale);
		params.put("pluginTemplateMessages", lpm);

		try {
			// A template failure is rethrown wrapped as AuthnAdapterException, so the caller sees
			// the adapter's own exception type.
			TemplateRendererUtil.render(req, resp, configuration.getFieldValue(HTML_FORM_TEMPLATE), params);
		} catch (final TemplateRendererUtilException e) {
			throw new AuthnAdapterException(e);
		}
	}

	/**
	 * Only null falls through to the chained map. An empty posted value still counts: "" decodes
	 * to zero bytes and an empty string, Jackson finds no content and throws, mapJson returns
	 * false, and the login fails.
	 */
	private AttributeValue getEnvData(final String reqParameter, final Map<String, AttributeValue> inParameterMap) {

		AttributeValue envAttributeVal = null;
		if (reqParameter != null) {
			envAttributeVal = new AttributeValue(reqParameter);
		} else {
			envAttributeVal = inParameterMap.get(ATTR_ENV_DATA);
		}

		return envAttributeVal;
	}
}
