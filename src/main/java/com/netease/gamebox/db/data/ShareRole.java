/*
 * Holds a shared role's status, share id, owner info, share config and online status.
 */
package com.netease.gamebox.db.data;

public class ShareRole {
	public int status;
	public String share_id;
	public ShareRoleUserInfo owner_info;
	public ShareRoleConfig config;
	public int online_status;
}
