/*
 * Holds one game's identifiers, launch and download data, banner images, feature switches and
 * per-role-type icon metas.
 */
package com.netease.gamebox.db.data;

import java.util.ArrayList;

public class Game {

	public String id;
	public String icon_url;
	public String name;
	public String download_url;
	public String url_scheme;
	public String package_name;
	public String home_banner_url;
	public String home_background_url;
	public String role_banner_url;
	public boolean daily_news_enabled;
	public boolean game_hotspot_enabled;
	public boolean share_role_enabled;
	public String upload_roles;
	public ArrayList<RoleMetas> role_metas;

	@Override
	public boolean equals(Object o) {
		// Matches any other Game by id only. A null id on this object throws NullPointerException.
		return o != null && o instanceof Game ? id.equals(((Game) o).id) : false;
	}

}
