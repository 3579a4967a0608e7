package com.solsazo.common;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Text helpers for the single-quoted attributes of the list files.
 */
public class Utility {
	/**
	 * Escapes &amp; &lt; &gt; ' and " with the entities every XML parser knows, so the text can
	 * stand inside a single-quoted attribute.
	 */
	public static String HtmlEncode(String text) {
		// Example: O'Brien & Co becomes O&apos;Brien &amp; Co.
		return StringEscapeUtils.escapeXml10(text);
	}

	/**
	 * Reverses HtmlEncode; ordinary text comes back unchanged.
	 */
	public static String HtmlDecode(String text) {
		// Also decodes numeric entities such as &#39;.
		return StringEscapeUtils.unescapeXml(text);
	}
}
