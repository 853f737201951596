// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package com.teltatec.sdk.template;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateRendererUtil {
	public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName, Map<String, Object> params) throws TemplateRendererUtilException {
	}
}
