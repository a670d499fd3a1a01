/*
 * Holds a client version check result: validity, reminder flag, tip text and download URL.
 */
package com.netease.gamebox.db.data;

public class ClientVersionData {

	public boolean valid;
	public boolean remind;
	public String tips;
	public String download_url;

}
