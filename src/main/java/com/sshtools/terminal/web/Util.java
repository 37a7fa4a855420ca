package com.sshtools.terminal.web;

/**
 * Escaping of text for pages and scripts.
 */
public class Util {

	/**
	 * Escapes text for an HTML element or a quoted attribute.
	 */
	public static String encodeHTML(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Escapes text for a quoted Javascript string inside a script element, so it can end
	 * neither the string nor the script.
	 */
	public static String escapeForJavascriptString(String text) {
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r")
				.replace("\n", "\\n").replace("</", "<\\/");
	}
}
