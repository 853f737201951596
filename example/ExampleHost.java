// Example host: plays the identity provider server's part (which is not rebuilt here) for one
// adapter. It loads IntersetAdapter, configures it from example.properties and calls it from a
// small Jetty server, so that a browser can run the real capture flow at /login?user=NAME.

import com.teltatec.gte.adapter.idp.IntersetAdapter;
import com.teltatec.sdk.AuthnAdapterResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * Runs the adapter outside the identity provider: main configures the single adapter instance
 * before the server starts, and every request to /login then goes to that same instance.
 */
public class ExampleHost {
	// Held here so that java.util.logging keeps the level set on it.
	private static final Logger adapterLogger = Logger.getLogger("com.teltatec");

	public static void main(String[] args) throws Exception {
		final IntersetAdapter adapter = new IntersetAdapter();
		final IdpAuthnAdapterDescriptor descriptor = adapter.getAdapterDescriptor();
		System.out.println(descriptor.getName() + ", attributes " + descriptor.getAttributeContract() + ", fields:");

		final Properties properties = new Properties();
		try (InputStream in = new FileInputStream("example/example.properties")) {
			properties.load(in);
		}
		final Configuration configuration = new Configuration();
		// Each field the adapter declares takes its value from example.properties under the
		// field's exact name, falling back to the field's default; a field with neither is set to
		// null.
		for (final FieldDescriptor field : descriptor.getGuiDescriptor().getFields()) {
			System.out.println("  " + field.getName() + ": " + field.getDescription() + " Default: " + field.getDefaultValue());
			configuration.setFieldValue(field.getName(), properties.getProperty(field.getName(), field.getDefaultValue()));
		}
		adapter.configure(configuration);
		// Debug logging is switched on only when the configured value parses as true, ignoring
		// case; a missing or other value leaves the log levels unchanged.
		if (configuration.getBooleanFieldValue("Enable Debug Logging")) {
			adapterLogger.setLevel(Level.FINE);
			// The root handlers are lowered too, because a handler filters by its own level and
			// would still drop FINE records that the logger lets through.
			for (final Handler handler : Logger.getLogger("").getHandlers()) {
				handler.setLevel(Level.FINE);
			}
		}

		final ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new LoginServlet(adapter)), "/login");
		// The port is fixed, and join keeps main blocked until the server stops.
		final Server server = new Server(8080);
		server.setHandler(context);
		server.start();
		System.out.println("Open http://localhost:8080/login?user=alice");
		server.join();
	}

	/**
	 * One servlet object serves every request to /login, so all of them share the adapter passed
	 * in here.
	 */
	private static class LoginServlet extends HttpServlet {
		private final IntersetAdapter adapter;

		LoginServlet(IntersetAdapter adapter) {
			this.adapter = adapter;
		}

		/**
		 * Overriding service handles GET and POST alike: the first visit is a GET from the
		 * browser, and the capture form the adapter renders posts back to the same path.
		 */
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			final Map<String, Object> inParameters = new HashMap<String, Object>();
			inParameters.put("com.teltatec.adapter.input.parameter.userid", req.getParameter("user"));
			inParameters.put("com.teltatec.adapter.input.parameter.chained.attributes", new HashMap<String, AttributeValue>());
			inParameters.put("com.teltatec.adapter.input.parameter.resume.path", req.getQueryString() == null ? req.getRequestURI() : req.getRequestURI() + "?" + req.getQueryString());
			final AuthnAdapterResponse result;
			try {
				result = adapter.lookupAuthN(req, resp, inParameters);
			} catch (AuthnAdapterException ex) {
				throw new ServletException(ex);
			}
			// With IN_PROGRESS the response already holds the adapter's page, so nothing more may
			// be written to it.
			if (result.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS) {
				return; // The adapter has written its form.
			}
			resp.setContentType("text/plain;charset=UTF-8");
			final PrintWriter out = resp.getWriter();
			if (result.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.SUCCESS) {
				out.println("SUCCESS: signed in as " + result.getUsername());
				for (final Map.Entry<String, Object> attribute : result.getAttributeMap().entrySet()) {
					out.println(attribute.getKey() + " = " + attribute.getValue());
				}
			} else {
				// Any status other than SUCCESS lands here, FAILURE included.
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				out.println("FAILURE: the adapter refused the login.");
			}
		}
	}
}
