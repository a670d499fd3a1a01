/*
 * Holds a URL pattern, a script path and a version string.
 */
package com.netease.gamebox.db.data;

public class WebviewInject {

	public String url_pattern;
	public String js_path;
	public String version;
}
