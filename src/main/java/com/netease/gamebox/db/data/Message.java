/*
 * Holds one message's text, image, times, target URL, internal flag and status.
 */
package com.netease.gamebox.db.data;

public class Message {

	public String id;
	public String title;
	public String abstractText;
	public String image;
	public long create_time;
	public long update_time;
	public String url;
	public boolean internal;
	public int status;

	@Override
	public boolean equals(Object o) {
		// Compares ids only; the argument is cast without a type check.
		return o == null ? false : id.equals(((Message) o).id);
	}

}
