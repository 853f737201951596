// Stand-in for the host's SDK (the identity provider server is not rebuilt here): only the members
// that the adapter and the example host call.
package com.teltatec.sdk.locale;

import java.util.Locale;

/**
 * The host's localized messages of a language pack, handed to templates.
 */
public class LanguagePackMessages {
	public LanguagePackMessages(String languagePack, Locale locale) {
	}
}
