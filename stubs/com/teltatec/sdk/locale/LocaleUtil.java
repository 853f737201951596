// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package com.teltatec.sdk.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class LocaleUtil {
	/**
	 * The locale the browser asks for.
	 */
	public static Locale getUserLocale(HttpServletRequest request) {
		return request.getLocale();
	}
}
