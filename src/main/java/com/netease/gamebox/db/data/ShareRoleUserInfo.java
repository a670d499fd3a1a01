/*
 * Identifies a role owner by user, host, role and channel ids, with a client type and role
 * details.
 */
package com.netease.gamebox.db.data;

/**角色信息*/
public class ShareRoleUserInfo {
	public String user_id;
	public String host_id;
	public String role_id;
	public ShareRoleInfo role_info;
	public String channel_id;
	public int client_type;

	@Override
	public boolean equals(Object other) {
		// Equal when both host_id and user_id match. A null host_id or user_id on this object
		// throws NullPointerException.
		return other != null && other instanceof ShareRoleUserInfo &&
				this.host_id.equals(((ShareRoleUserInfo) other).host_id) &&
				this.user_id.equals(((ShareRoleUserInfo) other).user_id);
	}

}
