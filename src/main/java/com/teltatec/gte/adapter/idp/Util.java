package com.teltatec.gte.adapter.idp;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Helpers shared by the device profile context and the save strategies.
 */
public class Util {
	/**
	 * Whole JSON numbers are read as Long, which DeviceUserProfile's casts rely on, and keys that
	 * no field holds (such as browserFingerprint) are skipped.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper()
			.enable(DeserializationFeature.USE_LONG_FOR_INTS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	/**
	 * One shared instance. ObjectMapper is thread-safe once configured, so its features must not
	 * be changed after this point.
	 */
	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	/**
	 * Returns the response body as a String, read as UTF-8 unless the response names a charset.
	 */
	public static String getHttpResponseContent(HttpResponse response) throws IOException {
		// A response without an entity throws IllegalArgumentException here rather than giving an
		// empty string.
		return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
	}
}
