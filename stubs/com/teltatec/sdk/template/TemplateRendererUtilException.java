// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package com.teltatec.sdk.template;

public class TemplateRendererUtilException extends Exception {
	public TemplateRendererUtilException(Throwable cause) {
		super(cause);
	}
}
