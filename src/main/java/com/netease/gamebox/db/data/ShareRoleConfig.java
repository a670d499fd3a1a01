/*
 * Holds a share's target, expiry time and list of key, name and value limits.
 */
package com.netease.gamebox.db.data;

import java.util.ArrayList;

public class ShareRoleConfig {
	public ShareRoleTarget share_target;
	public long expire_time;
	public ArrayList<ShareRoleLimit> limit;
}
