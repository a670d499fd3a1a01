/*
 * Lets a profile screen change its avatar and nickname. takePhoto or pickFromGallery sets the
 * output uris and starts another app for a result. onActivityResult sends the returned image to
 * CropAvatarActivity, with avatarFile as its output. The crop result then reaches the
 * restoreAvatar and handleIntent hooks. UserInfoSubmitTask sends the nickname and avatar url,
 * writes the answer into the current login, and calls the remaining hooks. Both uris live in
 * instance state, so the flow survives the activity being recreated while the camera or cropper is
 * in front.
 */
package com.netease.gamebox.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.StorageUtils;
import com.netease.gamebox.util.DialogHelper;

import java.io.File;

/**
 * 编辑个人资料界面的基类：拍照或从相册选图，裁剪后得到头像，并提交昵称和头像。
 */
public class BaseActivity2 extends BaseActivity {

    /**
     * These codes tell the three results apart in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 2001;
    private static final int REQUEST_PICK_PHOTO = 2002;
    private static final int REQUEST_CROP_AVATAR = 2003;

    protected ApiClient apiClient;
    /**
     * The cropped avatar. From N on it is a content uri whose path is relative to the app files
     * directory (external when mounted), before N a file uri.
     */
    protected Uri avatarFile;
    /**
     * Read once in onCreate. The submit task updates this same object and saves it.
     */
    protected DownloadRecord currentUser;
    protected Resources resources;
    private Uri photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        apiClient = new ApiClient(this);
        currentUser = CacheStore.getInstance().getCurrentLogin();
        if (savedInstanceState != null) {
            avatarFile = savedInstanceState.getParcelable("avatar_file");
            // Restored so that a result arriving after recreation still finds the file it refers
            // to. Without this, photoFile would be null when the camera returns.
            photoFile = savedInstanceState.getParcelable("photo_file");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("avatar_file", avatarFile);
        outState.putParcelable("photo_file", photoFile);
    }

    /**
     * 拍照，拍好后进入裁剪。
     */
    protected void takePhoto() {
        // The fixed names mean each new photo and avatar overwrites the previous files.
        avatarFile = getImageUri("avatar.jpg");
        photoFile = getImageUri("photo.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full photo to photoFile, so onActivityResult crops photoFile and
        // ignores the returned data. The grant flags let the camera app write through the content
        // uri used from N on.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // resolveActivity is null when no app can take a picture. Then nothing starts and no
        // result ever arrives.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * 从相册选图，选好后进入裁剪。
     */
    protected void pickFromGallery() {
        // Only the output is prepared here, since the picked image comes back as the result's data
        // uri.
        avatarFile = getImageUri("avatar.jpg");
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed step ends the flow quietly, and the uris stay as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                cropAvatar(photoFile);
                break;
            case REQUEST_PICK_PHOTO:
                // A gallery app can return no intent or no uri. The crop is then skipped.
                if (data != null && data.getData() != null) {
                    cropAvatar(data.getData());
                }
                break;
            case REQUEST_CROP_AVATAR:
                // CropAvatarActivity has written avatarFile and uploaded it; "avatar" holds the
                // uploaded url.
                restoreAvatar(data);
                handleIntent(data);
                break;
        }
    }

    private void cropAvatar(Uri input) {
        Intent intent = new Intent(this, CropAvatarActivity.class);
        intent.putExtra("input", input);
        intent.putExtra("output", avatarFile);
        startActivityForResult(intent, REQUEST_CROP_AVATAR);
    }

    /**
     * From N on the file is shared through the app's FileProvider, whose roots are named after
     * their folders, so the uri path stays relative to the files directory.
     */
    private Uri getImageUri(String name) {
        boolean mounted = StorageUtils.isMounted();
        // With storage mounted, the files go to the app's external files dir under "avatar".
        // Otherwise they go to the internal files dir under "avatar_local".
        File dir = mounted ? new File(getExternalFilesDir(null), "avatar") : new File(getFilesDir(), "avatar_local");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".provider". It must match the FileProvider
            // declared for the app, or getUriForFile throws.
            return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        }
        // Before N, other apps can be handed a plain file uri.
        return Uri.fromFile(file);
    }

    /**
     * 裁剪结果返回后调用，intent 的 "avatar" 是上传后的头像地址。
     */
    protected void handleIntent(Intent intent) {
    }

    /**
     * 裁剪结果返回后调用，用于显示本地的头像文件。
     */
    protected void restoreAvatar(Intent intent) {
    }

    /**
     * 资料提交成功、当前登录已更新后调用。
     */
    protected void onUserInfoChanged() {
    }

    /**
     * Called after onUserInfoChanged and before onLeave.
     */
    protected void finishWithResult() {
    }

    protected void onLeave() {
    }

    /**
     * 提交昵称和头像（为 null 的不提交），成功后写回当前登录，再依次调用 onUserInfoChanged、
     * finishWithResult 和 onLeave。
     */
    protected class UserInfoSubmitTask extends AsyncTask<Void, Void, ApiClient.UserAccount> {
        private String nickname;
        private String avatarUrl;
        /**
         * Set on the background thread and read in onPostExecute. AsyncTask orders the two.
         */
        private ApiClient.ApiException error;

        public UserInfoSubmitTask(String nickname, String avatarUrl) {
            this.nickname = nickname;
            this.avatarUrl = avatarUrl;
        }

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected ApiClient.UserAccount doInBackground(Void... params) {
            try {
                // The config load and the update both run off the main thread. Only ApiException
                // is caught and kept for onPostExecute.
                PayloadRecord config = new ConfigLoader(BaseActivity2.this).loadConfig();
                // Gender 0 is not sent, so only the nickname and the avatar change.
                return apiClient.updateUserInfo(config.tag, currentUser.url, nickname, avatarUrl, 0);
            } catch (ApiClient.ApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiClient.UserAccount account) {
            showLoading(false);
            if (account == null) {
                if (error != null) {
                    // A silent error is treated as an ended login and sends the user to the
                    // launcher. Any other error shows a dialog with one confirm button.
                    if (error.isSilent()) {
                        handleLoginInvalid(error.getMessageText());
                    } else {
                        DialogHelper.showConfirm(BaseActivity2.this, error.getMessageText(),
                                resources.getString(R.string.gamebox_sure), null, null);
                    }
                }
                return;
            }
            // Nickname, avatar and gender go into title, subtitle and count, and are saved before
            // the hooks run, so the hooks can read the new values from the store.
            currentUser.title = account.nickname;
            currentUser.subtitle = account.avatar;
            currentUser.count = account.gender;
            CacheStore.getInstance().saveCurrentLoginInfo(currentUser);
            onUserInfoChanged();
            finishWithResult();
            onLeave();
        }
    }
}
