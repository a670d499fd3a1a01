/*
 * Holds a push payload: a type and a body with a title, content, vibrate, LED and sound switches,
 * and an extra part whose message carries an id, a URL and an internal flag.
 */
package com.netease.gamebox.db.data;

public class NpnsPayload {

	public class Message {
		public String id;
		public String url;
		public boolean internal;
	}

	public class NotifyType {
		public boolean vibrate;
		public boolean LED;
		public boolean sound;
	}

	public class Extra {
		public int type;
		public Message message;
	}

	public class Body {
		public String title;
		public String content;
		public NotifyType notifyType;
		public Extra extra;
	}

	public int type;
	public Body body;
}
