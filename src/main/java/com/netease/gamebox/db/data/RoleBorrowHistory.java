/*
 * Records one role share between an owner and a renter over a time span, with a target type.
 */
package com.netease.gamebox.db.data;

public class RoleBorrowHistory {

	public ShareRoleUserInfo owner_info;
	public ShareRoleUserInfo renter_info;
	public long from_time;
	public long to_time;
	public int share_target_type;
}
