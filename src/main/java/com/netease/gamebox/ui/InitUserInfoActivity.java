/*
 * Lets a user set an avatar and nickname, offering up to four of their recent game roles as
 * ready-made choices. On creation it clears the first-login flag and builds a map of role icon
 * URLs from the cached game list. It then fetches recent roles on an IO thread and fills the grid
 * on the main thread. Picking a role copies its icon URL and nickname, while a photo from the
 * inherited camera or gallery hooks sets hasLocalAvatar. Submitting either sends the nickname with
 * the current avatarUrl, or first gets an upload token (cached by expiry), uploads the file and
 * submits the returned URL. The source extra decides whether leaving returns to the caller (1009)
 * or restarts MainPagerActivity in a fresh task.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.filepicker.FilePickerClient;
import com.netease.filepicker.FilePickerSuccessListener;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.StorageUtils;
import com.netease.gamebox.db.TimedRecord;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.db.data.Role;
import com.netease.gamebox.db.data.RoleMetas;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.view.ActionSheetDialog;
import com.netease.gamebox.view.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善个人资料界面
 */
public class InitUserInfoActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * Starts as the user's subtitle and is replaced by a chosen role's icon URL or by the "avatar"
     * extra given to restoreAvatar. It is submitted with the nickname whenever no file upload
     * supplies a URL.
     */
    private String avatarUrl;
    private ImageView avatarView;
    private EditText nicknameInput;
    private TextView completeButton;
    private LoadingDialog loadingDialog;
    private GridView recommendGrid;
    private RecommendAdapter recommendAdapter;
    /**
     * Loaded on first use on the IO thread in loadRecommendedRoles and kept for later calls; its
     * tag goes to listRecentRoles.
     */
    private PayloadRecord account;
    /**
     * Key is game id + role type id, the same expression used for lookups in onItemClick and
     * getView. The map is declared with String keys, so the expression joins the two values as
     * text rather than adding them.
     */
    private Map<String, String> iconUrls = new HashMap<>();
    /**
     * Replaced wholesale by each Gson parse in loadRecommendedRoles, so it can become null.
     * getCount and the visibility checks treat null the same as empty.
     */
    private List<Role> roles = new ArrayList<>();
    /**
     * Cached app config whose secret field holds the game list JSON read by loadIconUrls.
     */
    private AccountRecord gameCache;
    /**
     * Set by choosing a recommendation or pressing complete. With source 1009, onLeave broadcasts
     * and finishes only when this is true.
     */
    private boolean profileChanged = false;
    /**
     * Stays -1 when the intent lacks the extra. Only the value 1009 changes the back, skip and
     * leave behaviour.
     */
    private int source = -1;
    /**
     * True once restoreAvatar reports a new image and false again after a recommendation is
     * picked. submitProfile uses it to choose between uploading avatarFile and submitting
     * avatarUrl.
     */
    private boolean hasLocalAvatar = false;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_init_user_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 清除首次登录标记
        CacheStore.getInstance().saveUrsFirstLogin(currentUser.type, false);
        if (getIntent() != null) {
            source = getIntent().getIntExtra("source", -1);
        }
        avatarUrl = currentUser.subtitle;
        gameCache = CacheStore.getInstance().getAppConfig();
        avatarView = (ImageView) findViewById(R.id.avatar);
        nicknameInput = (EditText) findViewById(R.id.nickname);
        completeButton = (TextView) findViewById(R.id.txt_complete);
        loadingDialog = new LoadingDialog(this);
        recommendGrid = (GridView) findViewById(R.id.grid);
        loadIconUrls();
        recommendAdapter = new RecommendAdapter();
        recommendGrid.setAdapter(recommendAdapter);
        // roles is still the empty list created with the field, so the recommendation section
        // starts hidden here. Only a non-empty result in loadRecommendedRoles shows it.
        if (roles == null || roles.size() == 0) {
            findViewById(R.id.img_arrow).setVisibility(View.INVISIBLE);
            findViewById(R.id.txt_for).setVisibility(View.INVISIBLE);
            findViewById(R.id.grid).setVisibility(View.INVISIBLE);
        }
        recommendGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent("EVENT_USERINFO_RECOMMEND");
                Role roleItem = roles.get(position);
                // A role whose game and type have no entry in iconUrls yields null, and that null
                // becomes both the image URL and avatarUrl.
                String url = iconUrls.get(roleItem.game_id + roleItem.type_id);
                ImageLoaderHelper.loadCircle(InitUserInfoActivity.this, avatarView, url, R.drawable.gamebox_avatar_default, R.drawable.gamebox_avatar_default);
                avatarUrl = url;
                hasLocalAvatar = false;
                // setText fires the TextWatcher below, which enables the complete button when the
                // nickname is non-empty.
                nicknameInput.setText(roleItem.nickname == null ? "" : roleItem.nickname);
                profileChanged = true;
            }
        });

        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the raw text; submitProfile trims it before sending.
                completeButton.setEnabled(s != null && s.length() != 0);
                // Keeps the cursor at the end, for example after a recommendation replaces the
                // text.
                nicknameInput.setSelection(s.length());
            }
        });

        findViewById(R.id.avatar).setOnClickListener(this);
        findViewById(R.id.txt_skip).setOnClickListener(this);
        findViewById(R.id.txt_complete).setOnClickListener(this);
        // Uses the add-photo drawable as placeholder and fallback here, whereas recommendations
        // and local files fall back to the default avatar.
        ImageLoaderHelper.loadCircle(this, avatarView, currentUser.subtitle, R.drawable.gamebox_user_init_addphoto, R.drawable.gamebox_user_init_addphoto);
        // Started last so its callback finds the views and adapter already set up.
        loadRecommendedRoles();

    }

    /**
     * 加载游戏头像url
     */
    private void loadIconUrls() {
        // Parses the secret JSON into a Game list and maps each role meta's icon_url under game id
        // + type_id. A later duplicate key overwrites an earlier one. A null config, or one with
        // no games or metas, leaves the map empty.
        ArrayList<Game> games = null;
        if (gameCache != null) {
            Gson gson = new Gson();
            Type gameType = new TypeToken<ArrayList<Game>>() {
            }.getType();
            games = gson.fromJson(gameCache.secret, gameType);
        }
        if (games != null && games.size() > 0) {
            for (Game game : games) {
                List<RoleMetas> metas = game.role_metas;
                if (metas != null && metas.size() > 0) {
                    for (RoleMetas meta : metas) {
                        iconUrls.put(game.id + meta.type_id, meta.icon_url);
                    }
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // 来源不是1009时，返回键把应用退到后台
        if (source != 1009) {
            // Passing true moves the whole task to the background without finishing this activity.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Position 0 of the sheet calls the inherited takePhoto and position 1 calls
            // pickFromGallery.
            case R.id.avatar:
                // 更换头像
                ActionSheetDialog.Builder builder = new ActionSheetDialog.Builder()
                        .setContext(this)
                        .setItems(new String[]{"拍照", "从相册选择"})
                        .setListener(new ActionSheetDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(String text, int position) {
                                switch (position) {
                                    case 0:
                                        //  拍摄新照片
                                        takePhoto();
                                        break;
                                    case 1:
                                        // 从相册获取
                                        pickFromGallery();
                                        break;
                                }
                            }
                        });
                ActionSheetDialog sheetDialog = builder.build();
                sheetDialog.show();
                break;
            case R.id.txt_skip:
                // 跳过
                FlurryAgent.logEvent("EVENT_USERINFO_SKIP");
                // With source 1009, skip just finishes, without a result or broadcast.
                if (source == 1009) {
                    finish();
                } else {
                    Intent intent = new Intent(InitUserInfoActivity.this, MainPagerActivity.class);
                    // CLEAR_TASK together with NEW_TASK discards the existing back stack,
                    // including this screen, so the main pager becomes the task root.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.txt_complete:
                // 完成设置
                profileChanged = true;
                submitProfile();
                break;
        }
    }

    @Override
    protected void restoreAvatar(Intent intent) {
        // Set before the file check, so it stays true even when the image is not found.
        hasLocalAvatar = true;
        String avatarFilePath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, avatarFile's path is treated as relative and joined to the
            // external files dir if storage is mounted, otherwise to the internal one. For
            // example, files dir /x/files plus /a.jpg gives /x/files/a.jpg. Below N the path is
            // used as it is.
            avatarFilePath = (StorageUtils.isMounted() ? getExternalFilesDir(null) : getFilesDir()) + avatarFile.getPath();
        } else {
            avatarFilePath = avatarFile.getPath();
        }
        File image = new File(avatarFilePath);
        if (image.exists()) {
            ImageLoaderHelper.loadFile(this, avatarView, image, R.drawable.gamebox_avatar_default, R.drawable.gamebox_avatar_default);
        }
        if (intent != null) {
            // Overwrites avatarUrl with the extra, which is null when the extra is absent.
            avatarUrl = intent.getStringExtra("avatar");
        }
    }

    @Override
    protected void onLeave() {
        // Any source other than 1009 always opens the main pager in a cleared task. With 1009 the
        // broadcast, RESULT_OK and finish happen only when profileChanged is true; otherwise this
        // does nothing.
        if (source != 1009) {
            Intent intent = new Intent(InitUserInfoActivity.this, MainPagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // 资料有改动时发送更新广播并结束
            if (profileChanged) {
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("com.netease.gamebox.ACTION_UPDATE_USER_INFO"));
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    private void submitProfile() {
        // Without a local image the current avatarUrl, whether original, recommended or from
        // restoreAvatar, is submitted directly with the trimmed nickname.
        if (!hasLocalAvatar) {
            FlurryAgent.logEvent("PV_USERINFO_AVATAR");
            // 未修改头像，不上传
            String nickname = nicknameInput.getEditableText().toString().trim();
            new UserInfoSubmitTask(nickname, avatarUrl).execute();
        } else {
            // 修改了头像，上传到服务器
            File image = new File(avatarFile.getPath());
            if (image.exists() && image.isFile()) {
                uploadAvatar();
            } else {
                // 图片不存在，直接提交
                String nickname = nicknameInput.getEditableText().toString().trim();
                new UserInfoSubmitTask(nickname, avatarUrl).execute();
            }
        }
    }

    private class RecommendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Caps the grid at four entries: 7 roles give 4, 3 give 3, and a null or empty list
            // gives 0.
            return roles == null || roles.size() <= 0 ? 0 : roles.size() > 4 ? 4 : roles.size();
        }

        @Override
        public Object getItem(int position) {
            return getRole(position);
        }

        public Role getRole(int index) {
            return roles.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the item click listener relies on position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view without a holder tag is inflated again rather than reused.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = LayoutInflater.from(InitUserInfoActivity.this);
                convertView = inflater.inflate(R.layout.gamebox_init_userinfo_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.img_recommend);
                holder.title = (TextView) convertView.findViewById(R.id.txt_recommend);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Role role = getRole(position);
            String url = iconUrls.get(role.game_id + role.type_id);
            ImageLoaderHelper.loadCircle(InitUserInfoActivity.this, holder.icon, url, R.drawable.game_default_icon, R.drawable.game_default_icon);
            holder.title.setText(role.nickname == null ? "" : role.nickname);
            return convertView;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView title;
        }
    }

    /**
     * 上传头像到服务器
     */
    private void uploadAvatar() {
        // Emits an upload token on the IO thread, reusing the cached one while it is valid. The UI
        // steps then run on the main thread, bound to the activity lifecycle by the inherited
        // bindLifecycle.
        Observable.create(new Observable.OnSubscribe<TimedRecord>() {
            @Override
            public void call(Subscriber<? super TimedRecord> subscriber) {
                TimedRecord tokenCache = CacheStore.getInstance().getFilePicker();
                try {
                    // The config is loaded on every call, even when the cached token is reused.
                    PayloadRecord config = new ConfigLoader(InitUserInfoActivity.this).loadConfig();
                    // Expiry is kept in epoch seconds and the token counts as expired at that
                    // exact second. For example, fetched at 1000 s with expireIn 3600, it is
                    // stored as 4600 and reused until the clock reaches 4600.
                    if (tokenCache == null || tokenCache.key == null || tokenCache.timestamp <= System.currentTimeMillis() / 1000) {
                        // 获取token
                        String folder = "user_icon";
                        ApiClient.UploadToken token = apiClient.getUploadToken(config.tag, currentUser.url, folder);
                        tokenCache = new TimedRecord();
                        tokenCache.key = token.token;
                        // Saved so later uploads skip the token request until expiry.
                        tokenCache.timestamp = System.currentTimeMillis() / 1000 + token.expireIn;
                        CacheStore.getInstance().saveFilePicker(tokenCache);
                    }
                    subscriber.onNext(tokenCache);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(bindLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<TimedRecord>() {
                    @Override
                    public void onStart() {
                        // onStart runs on the thread that calls subscribe, here the UI thread, so
                        // the dialog shows before the IO work begins.
                        loadingDialog.setMessage(resources.getString(R.string.gamebox_uploading_avatar));
                        loadingDialog.show();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        // Only ApiException messages are shown to the user; other errors just
                        // dismiss the dialog.
                        if (e instanceof ApiClient.ApiException) {
                            String message = ((ApiClient.ApiException) e).getMessageText();
                            DialogHelper.showConfirm(InitUserInfoActivity.this, message, "确定", null, null);
                        }
                    }

                    @Override
                    public void onNext(TimedRecord tokenCache) {
                        // Dismissed before the upload starts, so the upload itself runs without
                        // the loading dialog.
                        loadingDialog.dismiss();
                        FilePickerClient client = new FilePickerClient("gamebox");
                        File image = new File(avatarFile.getPath());
                        try {
                            client.uploadFile(getApplicationContext(), tokenCache.key, image, new FilePickerSuccessListener() {
                                @Override
                                public void onSuccessLegacy(int code, String url) {
                                    super.onSuccessLegacy(code, url);
                                    // 图片上传成功，通知服务器更新
                                    String nickname = nicknameInput.getEditableText().toString().trim();
                                    // Submits the URL returned by the upload instead of avatarUrl.
                                    new UserInfoSubmitTask(nickname, url).execute();

                                }

                                @Override
                                public void onFailure(int i, String s) {
                                    super.onFailure(i, s);
                                    DialogHelper.showConfirm(InitUserInfoActivity.this, resources.getString(R.string.gamebox_upload_avatar_failure), resources.getString(R.string.gamebox_sure), null, null);
                                }
                            });
                        } catch (FileNotFoundException e) {
                            // A file that can't be opened shows the same failure dialog as a
                            // failed upload.
                            DialogHelper.showConfirm(InitUserInfoActivity.this, resources.getString(R.string.gamebox_upload_avatar_failure), resources.getString(R.string.gamebox_sure), null, null);
                        }
                    }
                });
    }

    private void loadRecommendedRoles() {
        // 加载推荐角色
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // Loaded with the application context and kept in the field, so later calls
                    // skip loading.
                    if (account == null) {
                        ConfigLoader loader = new ConfigLoader(GameBoxApplication.getInstance());
                        account = loader.loadConfig();
                    }
                    String rolesJson = apiClient.listRecentRoles(account.tag, currentUser.url);
                    subscriber.onNext(rolesJson);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(bindLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Errors are ignored, leaving the section in its current state, hidden when
                    // nothing has loaded yet.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String rolesJson) {
                        roles.clear();
                        String rs = "";
                        try {
                            JSONObject rolesObj = new JSONObject(rolesJson);
                            // On a JSON error rs keeps its initial value and is still handed to
                            // Gson below.
                            rs = rolesObj.getString("roles");
                        } catch (JSONException e) {
                        }
                        Gson gson = new Gson();
                        Type jsonType = new TypeToken<ArrayList<Role>>() {
                        }.getType();
                        // Replaces the list object itself; the adapter reads this field on every
                        // call, so the notify below picks up the new list.
                        roles = gson.fromJson(rs, jsonType);

                        // A non-empty list shows the arrow, label and grid and applies the white
                        // and background styling. The else branch hides them and clears two
                        // backgrounds but leaves the complete button's background as it was.
                        if (roles != null && roles.size() > 0) {
                            findViewById(R.id.img_arrow).setVisibility(View.VISIBLE);
                            findViewById(R.id.txt_for).setVisibility(View.VISIBLE);
                            findViewById(R.id.grid).setVisibility(View.VISIBLE);
                            findViewById(R.id.lin_rec).setBackgroundColor(getResources().getColor(R.color.gamebox_color_white));
                            findViewById(R.id.lin_edit_container).setBackgroundDrawable(getResources().getDrawable(R.color.gamebox_background));
                            findViewById(R.id.txt_complete).setBackgroundDrawable(getResources().getDrawable(R.drawable.gamebox_btn_userinfo_init_bg));

                        } else {
                            findViewById(R.id.img_arrow).setVisibility(View.INVISIBLE);
                            findViewById(R.id.txt_for).setVisibility(View.INVISIBLE);
                            findViewById(R.id.grid).setVisibility(View.INVISIBLE);
                            findViewById(R.id.lin_rec).setBackgroundDrawable(null);
                            findViewById(R.id.lin_edit_container).setBackgroundDrawable(null);
                        }
                        // Runs in both branches, so a null or empty result shrinks the grid to
                        // zero items.
                        recommendAdapter.notifyDataSetChanged();

                    }
                });
    }


}
