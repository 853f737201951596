// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package com.teltatec.sdk.template;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders an HTML template from the classpath folder template/ with Apache Velocity.
 */
public class TemplateRendererUtil {
	private static final VelocityEngine engine = new VelocityEngine();

	static {
		engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
		engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		engine.init();
	}

	/**
	 * Merges params into the named template and writes the page to the response.
	 */
	public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName, Map<String, Object> params) throws TemplateRendererUtilException {
		try {
			resp.setContentType("text/html;charset=UTF-8");
			engine.getTemplate("template/" + templateName, "UTF-8").merge(new VelocityContext(params), resp.getWriter());
		} catch (VelocityException | IOException ex) {
			throw new TemplateRendererUtilException(ex);
		}
	}
}
