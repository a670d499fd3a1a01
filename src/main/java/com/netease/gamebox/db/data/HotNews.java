/*
 * Holds a named, timestamped list of daily news items under a key.
 */
package com.netease.gamebox.db.data;

import java.util.ArrayList;

public class HotNews {

	public String key;
	public String name;
	public long timestamp;
	public ArrayList<DailyNews.DailyNewsGroup.Item> items;

}
