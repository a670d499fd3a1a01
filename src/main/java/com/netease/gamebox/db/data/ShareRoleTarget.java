/*
 * Holds a share target's int type and the role user it points to.
 */
package com.netease.gamebox.db.data;

public class ShareRoleTarget {
	public int type;
	public ShareRoleUserInfo role;
}
