/*
 * Holds one game role with its region, host, menpai, type and gang ids and names, plus grade,
 * capability and vip strings, a record id and an update time.
 */
package com.netease.gamebox.db.data;

public class Role {

	public String game_id;
	public String region_id;
	public String region_name;
	public String host_id;
	public String host_name;
	public String role_id;
	public String nickname;
	public String grade;
	public String menpai_id;
	public String menpai_name;
	public String type_id;
	public String type_name;
	public String capability;
	public String gang_id;
	public String gang_name;
	public String vip;
	public String id;
	public long update_time;

}
