/*
 * Holds one consumption record with every value as a string; equality compares only id.
 */
package com.netease.gamebox.db.data;

public class ConsumeRecord {

	public String id;
	public String game_id;
	public String goods_name;
	public String goods_amount;
	public String amount;
	public String consume_time;
	public String currency;
	public String platform;

	@Override
	public boolean equals(Object o) {
		// A null id on the other record gives false. A non-ConsumeRecord argument makes the cast
		// throw.
		return o != null && ((ConsumeRecord) o).id != null ? ((ConsumeRecord) o).id.equals(id) : false;
	}
}
