/*
 * Holds a role's host name, nickname, grade, type id and description as strings.
 */
package com.netease.gamebox.db.data;

/**角色信息*/
public class ShareRoleInfo {
	public String host_name;
	public String nickname;
	public String grade;
	public String type_id;
	public String description;
}
