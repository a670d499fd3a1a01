/*
 * Holds a game id, a recommend flag and a last login time, with equality comparing ids of
 * RecommendedGame objects only.
 */
package com.netease.gamebox.db.data;

public class RecommendedGame {

	public String id;
	public boolean recommend;
	public long last_login_time;

	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof RecommendedGame ? id.equals(((RecommendedGame) o).id) : false;
	}

}
