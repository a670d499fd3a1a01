/*
 * Holds a role type id with its normal and small icon URLs.
 */
package com.netease.gamebox.db.data;

public class RoleMetas {
	public String type_id;
	public String icon_url;
	public String icon_url_small;
}
