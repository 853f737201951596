// Stand-in for the directory server's SCIM 1.1 interface (the real server can't be had here): a
// small working server that keeps device entries in memory, for the tests and the example.
// Start it with: mvn -q compile exec:java -Dexec.mainClass=scim.ScimDirectoryServer -Dexec.args="PORT USERNAME PASSWORD"
package scim;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves the device entries at PATH: a search by deviceFingerprint, a POST that stores a new
 * entry and a PATCH that adds values to an entry's multi-valued attributes, all behind Basic auth.
 */
public class ScimDirectoryServer {
	public static final String PATH = "/scim/Devices";
	private static final String LDAP_SCHEMA = "urn:unboundid:schemas:scim:ldap:1.0";
	/**
	 * Only this one filter form is understood, and any other query gets 400, unlike SCIM 1.1,
	 * whose filters also allow other attributes and operators such as co, sw and pr.
	 */
	private static final Pattern FINGERPRINT_FILTER = Pattern.compile("deviceFingerprint eq (\\d+)");

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Map<String, Object>> entries = new LinkedHashMap<String, Map<String, Object>>();
	private final HttpServer server;

	public ScimDirectoryServer(int port, final String username, final String password) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(PATH, this::handle).setAuthenticator(new BasicAuthenticator("scim") {
			@Override
			public boolean checkCredentials(String user, String pass) {
				return username.equals(user) && password.equals(pass);
			}
		});
	}

	public static void main(String[] args) throws IOException {
		final ScimDirectoryServer server = new ScimDirectoryServer(Integer.parseInt(args[0]), args[1], args[2]);
		server.start();
		System.out.println("SCIM stand-in serving " + server.getEndpoint());
	}

	public String getEndpoint() {
		return "http://localhost:" + server.getAddress().getPort() + PATH;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final String id = exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("^/", "");
		final String method = exchange.getRequestMethod();
		try {
			if (method.equals("GET") && id.isEmpty()) {
				search(exchange);
			} else if (method.equals("POST") && id.isEmpty()) {
				create(exchange);
			} else if (method.equals("PATCH") && !id.isEmpty()) {
				patch(exchange, id);
			} else {
				send(exchange, 405, null);
			}
		} catch (JsonProcessingException ex) {
			send(exchange, 400, null);
		}
	}

	private void search(HttpExchange exchange) throws IOException {
		final String query = exchange.getRequestURI().getQuery();
		final Matcher filter = FINGERPRINT_FILTER.matcher(query == null ? "" : query);
		if (!filter.find()) {
			send(exchange, 400, null);
			return;
		}
		// Fingerprints are compared as strings, so a number posted as JSON text and one posted as
		// a JSON number both match the digits in the filter.
		final List<Map<String, Object>> found = entries.values().stream()
				.filter(entry -> filter.group(1).equals(String.valueOf(entry.get("deviceFingerprint"))))
				.collect(Collectors.toList());
		final Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("totalResults", found.size());
		result.put("Resources", found);
		send(exchange, 200, result);
	}

	private void create(HttpExchange exchange) throws IOException {
		final Map<String, Object> entry = ldapAttributes(exchange);
		if (entry == null) {
			send(exchange, 400, null);
			return;
		}
		final String id = UUID.randomUUID().toString();
		entry.put("id", id);
		entries.put(id, entry);
		send(exchange, 201, entry);
	}

	/**
	 * A list ({"deviceUserSeen": [{"value": {...}}]}) adds its values to the attribute's values;
	 * a single value replaces the attribute's.
	 */
	@SuppressWarnings("unchecked")
	private void patch(HttpExchange exchange, String id) throws IOException {
		final Map<String, Object> entry = entries.get(id);
		final Map<String, Object> changes = ldapAttributes(exchange);
		if (entry == null || changes == null) {
			send(exchange, entry == null ? 404 : 400, null);
			return;
		}
		for (final Map.Entry<String, Object> change : changes.entrySet()) {
			if (change.getValue() instanceof List) {
				final Object held = entry.get(change.getKey());
				final List<Object> values = new ArrayList<Object>();
				if (held instanceof List) {
					values.addAll((List<Object>) held);
				} else if (held != null) {
					values.add(held);
				}
				for (final Object value : (List<Object>) change.getValue()) {
					values.add(((Map<String, Object>) value).get("value"));
				}
				entry.put(change.getKey(), values);
			} else {
				entry.put(change.getKey(), change.getValue());
			}
		}
		send(exchange, 204, null);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> ldapAttributes(HttpExchange exchange) throws IOException {
		return (Map<String, Object>) mapper.readValue(exchange.getRequestBody(), Map.class).get(LDAP_SCHEMA);
	}

	private void send(HttpExchange exchange, int status, Object body) throws IOException {
		final byte[] bytes = body == null ? new byte[0] : mapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
