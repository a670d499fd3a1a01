/*
 * Carries the title, description, link, thumbnail strings and local image path for a share through
 * the Tencent SDK, plus the IUiListener that receives its callbacks.
 */
package com.netease.gamebox.db.data;

import com.tencent.tauth.IUiListener;

import java.io.Serializable;

public class TencentShareParams implements Serializable {
	public IUiListener listener;
    public String title;
    public String description;
    public String url;
    public String wechat_thumbs;
    public String qq_thumbs;
	public String share_local_img_path;
}
