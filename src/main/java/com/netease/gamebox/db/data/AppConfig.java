/*
 * Holds app-wide settings: two feature switches, refresh and comment intervals, prompt texts and
 * three QR code pattern strings.
 */
package com.netease.gamebox.db.data;

public class AppConfig {

	public boolean enable_consume_records = false;
	public boolean enable_share_role = false;

	public long refresh_interval;
	public String consume_records_prompt;
	public String urs_qrcode_pattern;
	public String game_qrcode_pattern;
	public String ext_share_qrcode_pattern;
	public String qrcode_scan_help;
	public String qrcode_scan_prompt;
	/**
	 * Starts at -1 rather than 0, unlike refresh_interval.
	 */
	public long comments_interval = -1;

}
