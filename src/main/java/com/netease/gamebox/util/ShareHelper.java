/*
 * Sends share requests to WeChat and QQ. For WeChat, shareWithImageUrl decodes a small thumbnail
 * from a local image path, falling back to a bundled drawable. It then encodes the thumbnail as
 * PNG and passes it to sendToWeChat, where scene 0 targets a chat and any other value targets the
 * timeline. shareToQq targets QQ for scene 0 and Qzone for scene 1. The ShareContent subclass
 * passed in selects whether an image file or a web page is shared, and each platform enforces its
 * own size limit on image files. Failures are reported to the user with a toast and end the call
 * silently.
 */
package com.netease.gamebox.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;

public class ShareHelper {
    /**
     * defaultImageUrl is read as a file path via BitmapFactory.decodeFile, not downloaded. A path
     * that cannot be decoded falls back to the default drawable.
     */
    public static void shareWithImageUrl(Context context, ShareContent shareContent, String defaultTitle, String defaultContent, String defaultImageUrl,
                                         int scene) {
        Bitmap bitmap = ViewUtils.decodeSampledBitmap(defaultImageUrl);
        shareWithBitmap(context, shareContent, defaultTitle, defaultContent, bitmap, scene);
    }

    private static void shareWithBitmap(Context context, ShareContent shareContent, String defaultTitle, String defaultContent, Bitmap bitmap,
                                        int scene) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.game_default_netease);
        }

        // The bitmap, including the fallback one, is recycled here and must not be used after this
        // call.
        byte[] bytes = CodecUtils.bitmapToPng(bitmap, true);

        sendToWeChat(context, shareContent, defaultTitle, defaultContent, bytes, scene);
    }

    private static void sendToWeChat(Context context, ShareContent shareContent, String defaultTitle, String defaultContent, byte[] bytes,
                                     int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        // Each call creates and registers a fresh API object before checking that WeChat is
        // installed.
        if (!api.isWXAppInstalled()) {
            ToastUtils.showMessage("未安装微信，无法进行分享");
            return;
        }

        // minimum WeChat API level: chat session vs. timeline
        int minSupportVersion = scene == 0 ? 553713665 : 553779201;
        // Scene 0 and other scenes need different minimum API levels. An older WeChat gets a toast
        // and nothing is sent.
        if (api.getWXAppSupportAPI() < minSupportVersion) {
            ToastUtils.showMessage("当前微信版本不支持该功能");
            return;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        WXMediaMessage mediaMessage = new WXMediaMessage();

        if (shareContent instanceof ShareImageContent) {
            File file = new File(((ShareImageContent) shareContent).path);
            // An image share needs an existing, non-empty regular file. The size check below
            // rejects files of 10485760 bytes (10 MiB) or more.
            if (!file.exists() || !file.isFile() || file.length() <= 0) {
                ToastUtils.showMessageById(R.string.gamebox_fetch_image_failure);
                return;
            }

            if (file.length() >= 10485760L) {
                ToastUtils.showMessageById(R.string.gamebx_share_img_limit_to_wechat);
                return;
            }

            WXImageObject imageObject = new WXImageObject();
            imageObject.setImagePath(((ShareImageContent) shareContent).path);
            mediaMessage.mediaObject = imageObject;
        } else if (shareContent instanceof ShareWebpageContent) {
            // A ShareContent that is neither subclass leaves mediaObject unset, and only title,
            // description and thumbnail are filled in.
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = ((ShareWebpageContent) shareContent).url;
            mediaMessage.mediaObject = webpageObject;
        }
        mediaMessage.title = defaultTitle;
        mediaMessage.description = defaultContent;
        mediaMessage.thumbData = bytes;

        req.message = mediaMessage;
        if (scene == 0) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        // The transaction tag has the form "share-<scene>-<current millis>", for example
        // "share-1-..." for the timeline.
        req.transaction = TextUtils.join("-", new String[]{"share", scene + "", System.currentTimeMillis() + ""});
        api.sendReq(req);
    }

    public static void shareToQq(Context context, int scene,
                                 ShareContent shareContent,
                                 String defaultTitle, String defaultContent, String defaultImageUrl,
                                 IUiListener listener) {
        // QQ is treated as installed only if its package info can be looked up, and any exception
        // counts as not installed.
        try {
            context.getPackageManager().getApplicationInfo(
                    "com.tencent.mobileqq",
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
            ToastUtils.showMessage("未安装QQ，无法进行分享");
            return;
        }

        if (shareContent instanceof ShareImageContent) {
            File file = new File(((ShareImageContent) shareContent).path);
            if(!file.exists() || !file.isFile() || file.length() <= 0) {
                ToastUtils.showMessageById(R.string.gamebox_fetch_image_failure);
                return;
            }

            // QQ rejects image files of 5242880 bytes (5 MiB) or more, half the WeChat limit.
            if(file.exists() && file.length() >= 5242880L){
                ToastUtils.showMessageById(R.string.gamebx_share_img_limit_to_qq);
                return;
            }

        }

        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
        Bundle params = buildQqParams(scene, shareContent, defaultTitle, defaultContent, defaultImageUrl);
        // context must be an Activity because of the cast. A scene other than 0 or 1 sends
        // nothing, and the listener is never called.
        if (scene == 0) {
            mTencent.shareToQQ(((Activity) context), params, listener);
        } else if (scene == 1) {
            mTencent.shareToQzone(((Activity) context), params, listener);
        }
    }

    private static Bundle buildQqParams(int scene,
                                        ShareContent shareContent,
                                        String defaultTitle, String defaultContent, String defaultImageUrl) {
        Bundle params = new Bundle();
        // For QQ (scene 0), a web page share uses req_type 1 with a target URL, summary and image
        // URL. An image share uses req_type 5 with a local file path and no summary.
        if (scene == 0) {
            params.putString("title", defaultTitle);
            params.putString("appName",
                    GameBoxApplication.getInstance().getResources()
                            .getString(R.string.app_name));
            if (shareContent instanceof ShareWebpageContent) {
                params.putInt("req_type", 1);
                params.putString("targetUrl",
                        ((ShareWebpageContent) shareContent).url);
                params.putString("summary", defaultContent);
                params.putString("imageUrl", defaultImageUrl);
            } else if (shareContent instanceof ShareImageContent) {
                params.putInt("req_type", 5);

                params.putString("imageLocalUrl", ((ShareImageContent) shareContent).path);
            }
        } else {
            params.putString("title", defaultTitle);
            params.putString("summary", defaultContent);
            // For Qzone, the image URL goes in as a one-element list, and req_type is set only for
            // web page content.
            ArrayList<String> imageUrls = new ArrayList<String>();
            imageUrls.add(defaultImageUrl);
            params.putStringArrayList("imageUrl", imageUrls);
            params.putString("appName",
                    GameBoxApplication.getInstance().getResources()
                            .getString(R.string.app_name));

            if (shareContent instanceof ShareWebpageContent) {
                params.putInt("req_type", 1);
                params.putString("targetUrl",
                        ((ShareWebpageContent) shareContent).url);
            }
        }
        return params;
    }

    public static class ShareContent {
    }

    public static class ShareWebpageContent extends ShareContent {
        private String url;

        public ShareWebpageContent(String url) {
            this.url = url;
        }
    }

    public static class ShareImageContent extends ShareContent {
        private String path;

        public ShareImageContent(String path) {
            this.path = path;
        }
    }
}
