/*
 * Holds one limit of a role share as a key, a display name and a value.
 */
package com.netease.gamebox.db.data;

public class ShareRoleLimit {
	public String key;
	public String name;
	public String value;
}
