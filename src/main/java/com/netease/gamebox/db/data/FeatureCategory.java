/*
 * Groups an identified, named list of Feature entries.
 */
package com.netease.gamebox.db.data;

import java.util.ArrayList;

public class FeatureCategory {

	public String id;
	public String name;
	public ArrayList<Feature> items;

}
