/*
 * Drives IntersetAdapter.lookupAuthN end to end with Spring mock requests and responses, against
 * an in-memory ScimDirectoryServer started on a free port before each test and stopped after it.
 * Each test checks the status returned to the host, the directory entry found by fingerprint
 * search, and the lines appended to a temporary data file. The cases are a new device, a second
 * visit to a known device, envdata arriving through chained attributes, three kinds of failed
 * save, and the capture form rendered when no envdata arrives.
 */
package com.teltatec.gte.adapter.idp;

import static com.teltatec.gte.adapter.idp.FileSaveDeviceProfileStrategyTest.clientJson;
import static com.teltatec.gte.adapter.idp.FileSaveDeviceProfileStrategyTest.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import scim.ScimDirectoryServer;

public class IntersetAdapterTest {
	private static final String CONTAINER_DN = "ou=devices,o=example";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so each test gets its own mock response; only the
	 * form test reads it back.
	 */
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private ScimDirectoryServer scim;
	private File dataFile;

	@Before
	public void startScim() throws Exception {
		// Port 0 lets the system pick a free port, which getEndpoint then reports. The credentials
		// scim/secret are the only ones the server accepts, so adapter("secret", ...) is the only
		// configuration that can save.
		scim = new ScimDirectoryServer(0, "scim", "secret");
		scim.start();
		dataFile = new File(folder.getRoot(), "envdata.json");
	}

	@After
	public void stopScim() {
		scim.stop();
	}

	/**
	 * The keys must match the adapter's field names character for character; a field not set here
	 * is read as null.
	 */
	private IntersetAdapter adapter(String scimPassword, File fileLocation) {
		final Configuration configuration = new Configuration();
		configuration.setFieldValue("Environment Data File Location", fileLocation.getPath());
		configuration.setFieldValue("SCIM ENDPOINT", scim.getEndpoint());
		configuration.setFieldValue("SCIM Username", "scim");
		configuration.setFieldValue("SCIM Password", scimPassword);
		configuration.setFieldValue("Device Container DN", CONTAINER_DN);
		configuration.setFieldValue("HTML Form Template Name", "interset.min.capture.template.html");
		final IntersetAdapter adapter = new IntersetAdapter();
		adapter.configure(configuration);
		return adapter;
	}

	/**
	 * The envdata goes in as the POST parameter pf.envdata, and chainedAttributes stands for what
	 * earlier adapters in the chain passed along.
	 */
	private AuthnAdapterResponse lookup(IntersetAdapter adapter, String postedEnvData, Map<String, AttributeValue> chainedAttributes) throws Exception {
		final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
		request.setParameter("pf.envdata", postedEnvData);
		final Map<String, Object> inParameters = new HashMap<String, Object>();
		inParameters.put("com.teltatec.adapter.input.parameter.userid", "alice");
		inParameters.put("com.teltatec.adapter.input.parameter.chained.attributes", chainedAttributes);
		// This matches the form action that withoutEnvDataTheCaptureFormIsRendered expects.
		inParameters.put("com.teltatec.adapter.input.parameter.resume.path", "/login?user=alice");
		return adapter.lookupAuthN(request, response, inParameters);
	}

	private static String envData() throws Exception {
		return Base64.getEncoder().encodeToString(clientJson().getBytes(StandardCharsets.UTF_8));
	}

	private JsonNode searchFingerprint() throws Exception {
		// The filter is percent-encoded here and decoded again by the server before it matches;
		// the number is the deviceFingerprint that FileSaveDeviceProfileStrategyTest reads from
		// client.json.
		final HttpURLConnection connection = (HttpURLConnection) new URL(scim.getEndpoint() + "?filter=deviceFingerprint%20eq%20176772298").openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("scim:secret".getBytes(StandardCharsets.UTF_8)));
		return Util.getObjectMapper().readTree(connection.getInputStream());
	}

	@Test
	public void newDeviceIsCreatedAndWrittenToFile() throws Exception {
		final AuthnAdapterResponse result = lookup(adapter("secret", dataFile), envData(), Collections.emptyMap());

		assertEquals(AUTHN_STATUS.SUCCESS, result.getAuthnStatus());
		assertEquals("alice", result.getUsername());
		assertEquals("alice", result.getAttributeMap().get("username"));
		final JsonNode found = searchFingerprint();
		assertEquals(1, found.get("totalResults").asInt());
		final JsonNode entry = found.get("Resources").get(0);
		// The DN joins the fingerprint and the container DN, giving
		// "deviceFingerprint=176772298,ou=devices,o=example".
		assertEquals("deviceFingerprint=176772298," + CONTAINER_DN, entry.get("entryDN").asText());
		assertEquals("[\"top\",\"deviceProfile\"]", entry.get("objectClass").toString());
		assertEquals("Firefox", entry.get("browserName").asText());
		assertEquals("alice", entry.get("deviceUserSeen").get("username").asText());
		final JsonNode line = Util.getObjectMapper().readTree(lines(dataFile).get(0));
		assertEquals(1, lines(dataFile).size());
		// entryDN goes to the directory but not to the file line.
		assertNull(line.get("entryDN"));
		assertEquals("alice", line.get("deviceUserSeen").get("username").asText());
	}

	@Test
	public void knownDeviceGetsTheVisitAdded() throws Exception {
		final IntersetAdapter adapter = adapter("secret", dataFile);
		// The first lookup creates the entry. The second finds it by fingerprint and adds one more
		// deviceUserSeen value, so the search still finds a single entry, now holding two visits,
		// and the file holds two lines.
		lookup(adapter, envData(), Collections.emptyMap());
		final AuthnAdapterResponse result = lookup(adapter, envData(), Collections.emptyMap());

		assertEquals(AUTHN_STATUS.SUCCESS, result.getAuthnStatus());
		final JsonNode found = searchFingerprint();
		assertEquals(1, found.get("totalResults").asInt());
		final JsonNode seen = found.get("Resources").get(0).get("deviceUserSeen");
		assertEquals(2, seen.size());
		assertEquals("alice", seen.get(1).get("username").asText());
		assertEquals(2, lines(dataFile).size());
	}

	@Test
	public void envDataFromAnEarlierAdapterIsSaved() throws Exception {
		// The request carries no pf.envdata here, so the value has to come from the chained
		// attributes under that same name.
		final AuthnAdapterResponse result = lookup(adapter("secret", dataFile), null, Collections.singletonMap("pf.envdata", new AttributeValue(envData())));

		assertEquals(AUTHN_STATUS.SUCCESS, result.getAuthnStatus());
		assertEquals(1, searchFingerprint().get("totalResults").asInt());
		assertEquals(1, lines(dataFile).size());
	}

	@Test
	public void failedSavesRefuseTheLogin() throws Exception {
		// A wrong SCIM password ends in FAILURE, and the data file is never created.
		assertEquals(AUTHN_STATUS.FAILURE, lookup(adapter("wrong", dataFile), envData(), Collections.emptyMap()).getAuthnStatus());
		assertFalse(dataFile.exists());

		// The Base64 of truncated JSON also ends in FAILURE before anything reaches the file.
		final String notJson = Base64.getEncoder().encodeToString("{\"device\": ".getBytes(StandardCharsets.UTF_8));
		assertEquals(AUTHN_STATUS.FAILURE, lookup(adapter("secret", dataFile), notJson, Collections.emptyMap()).getAuthnStatus());
		assertFalse(dataFile.exists());

		// The parent folder does not exist, so the file cannot be opened and the login is refused.
		final File unwritable = new File(folder.getRoot(), "missing/envdata.json");
		assertEquals(AUTHN_STATUS.FAILURE, lookup(adapter("secret", unwritable), envData(), Collections.emptyMap()).getAuthnStatus());
	}

	@Test
	public void withoutEnvDataTheCaptureFormIsRendered() throws Exception {
		// With envdata in neither the request nor the chain, the adapter renders the capture form
		// into the response and answers IN_PROGRESS; the form posts pf.envdata back to the resume
		// path.
		final AuthnAdapterResponse result = lookup(adapter("secret", dataFile), null, Collections.emptyMap());

		assertEquals(AUTHN_STATUS.IN_PROGRESS, result.getAuthnStatus());
		final String page = response.getContentAsString();
		assertTrue(page, page.contains("<form method=\"post\" action=\"/login?user=alice\">"));
		assertTrue(page, page.contains("name=\"pf.envdata\""));
		assertFalse(dataFile.exists());
	}
}
