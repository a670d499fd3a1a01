/*
 * Holds two string fields, q and a.
 */
package com.netease.gamebox.db.data;

public class Question {

	public String q;
	public String a;
}
