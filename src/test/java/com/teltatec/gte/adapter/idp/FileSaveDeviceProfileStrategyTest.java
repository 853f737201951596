/*
 * Saves the client JSON through DeviceProfileContext with the file strategy and checks the data
 * file: each save appends one JSON line carrying fields such as browserName at its top level, plus
 * a deviceUserSeen entry naming the saving user. The clientJson and lines helpers are shared with
 * IntersetAdapterTest.
 */
package com.teltatec.gte.adapter.idp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.teltatec.gte.adapter.data.DeviceUserProfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSaveDeviceProfileStrategyTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads the /client.json test resource from the classpath as UTF-8; it is package-private and
	 * static so that the other test class can import it.
	 */
	static String clientJson() throws Exception {
		return new String(Files.readAllBytes(Paths.get(FileSaveDeviceProfileStrategyTest.class.getResource("/client.json").toURI())), StandardCharsets.UTF_8);
	}

	static List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * A new context and an empty DeviceUserProfile are built on each call, so repeated saves share
	 * nothing but the data file.
	 */
	private boolean saveForAlice(File dataFile, String json) {
		final DeviceProfileContext context = new DeviceProfileContext(new DeviceUserProfile());
		context.setSaveDeviceProfileStrategy(new FileSaveDeviceProfileStrategy(dataFile.getPath(), false));
		return context.saveDeviceProfile(json, "alice");
	}

	@Test
	public void eachSaveAppendsOneFlattenedLine() throws Exception {
		final File dataFile = new File(folder.getRoot(), "envdata.json");
		// Two saves must give two lines, which shows the file is appended to rather than
		// rewritten.
		for (int i = 0; i < 2; i++) {
			assertTrue(saveForAlice(dataFile, clientJson()));
		}

		final List<String> lines = lines(dataFile);
		assertEquals(2, lines.size());
		final JsonNode line = Util.getObjectMapper().readTree(lines.get(1));
		assertEquals("Firefox", line.get("browserName").asText());
		assertEquals("Gecko", line.get("browserEngine").asText());
		assertEquals("No", line.get("deviceIsMobile").asText());
		assertEquals(176772298L, line.get("deviceFingerprint").asLong());
		assertEquals(24, line.get("screenColorDepth").asInt());
		assertTrue(line.get("storageSupportsLocal").asBoolean());
		assertEquals("alice", line.get("deviceUserSeen").get("username").asText());
	}

	@Test
	public void profileWithoutDeviceUserSeenIsSavedForTheUser() throws Exception {
		final File dataFile = new File(folder.getRoot(), "envdata.json");
		// The regex removes the first "deviceUserSeen": {...}, member only up to the first closing
		// brace, so it depends on that object having no nested braces and being followed by a
		// comma.
		assertTrue(saveForAlice(dataFile, clientJson().replaceFirst("\"deviceUserSeen\": \\{[^}]*\\},", "")));

		final JsonNode line = Util.getObjectMapper().readTree(lines(dataFile).get(0));
		assertEquals("alice", line.get("deviceUserSeen").get("username").asText());
	}
}
