/*
 * Stores app state as encrypted, hex-encoded strings in one private SharedPreferences file, with
 * MemoryCache kept in front of it. Each save turns a value into bytes, wraps it through encrypt
 * (random prefix, payload, digest trailer, then AesCipher), hex-encodes the result, commits it and
 * copies the same hex string into MemoryCache through cacheValue. Each read goes through
 * readValue, which prefers the cached string and falls back to preferences. The read then reverses
 * the chain and yields null or a default when any stage fails. Data kept per account or per item
 * uses a fixed prefix plus an id as its key, and the clear methods remove such keys from both
 * stores, one at a time or by prefix.
 */
package com.netease.gamebox.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.api.CacheModels;
import com.netease.gamebox.util.AesCipher;
import com.netease.gamebox.util.ClientInfo;
import com.netease.gamebox.util.CodecUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * A singleton reached only through getInstance; the constructor is private, so all callers share
 * one preferences file and one set of MemoryCache keys.
 */
public class CacheStore {

    /**
     * Name of the preferences file behind getPrefs; changing it leaves everything already written
     * under the old name unread.
     */
    private String prefsName = "com.netease.gamebox";
    private String extraPrefsName = "com.netease.gamebox.extra";
    /**
     * Application context from the holder, kept for the life of the instance and also passed to
     * ClientInfo.getKey for the cipher key.
     */
    private Context context;

    /**
     * Returns the one instance, which is built on the first call when the JVM initializes
     * InstanceHolder.
     */
    public static CacheStore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Lazy holder: its static field is created only when getInstance first touches it, so
     * GameBoxApplication.getInstance() must already return the application by then, or later
     * getPrefs calls fail.
     */
    private static class InstanceHolder {
        private static final CacheStore instance = new CacheStore(GameBoxApplication.getInstance());
    }

    private CacheStore(Context appctx) {
        this.context = appctx;
    }

    /**
     * Looks up the preferences file on each call instead of keeping the handle; MODE_PRIVATE
     * restricts it to this app.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }


    /**
     * Wipes every key in the file with one synchronous commit, including the keys that
     * clearAllEntries leaves in place.
     */
    public void clearAll() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.clear();
        edit.commit();
    }


    /**
     * 清除某些缓存,但保留需要的数据
     */
    public void clearAllEntries() {
        // Runs the single-key and prefix clears in turn. The dev, last_login, last_urs_login and
        // first_login_version_2.0 keys survive it, as do the urs_first_login, daily_save_time and
        // danma_time keys, and the selected_game and login_store keys of ids missing from the
        // related-account list.
        clearCurrentLogin();
        clearMobileLogin();
        clearAppConfig();
        clearDailyNews();
        //清除各个模块最后一次的游标
        clearDailyCursors();
        clearFilePicker();

        //清除每个关联账号的选中游戏和登录记录
        ArrayList<DownloadRecord> list = getRelatedAccounts();
        // The related-account list has to be read before clearRelatedAccounts runs below, because
        // the per-account keys can only be rebuilt from each record's type. A null or empty list
        // skips this step. Example: records with types "a" and "b" remove selected_gamea,
        // login_storea, selected_gameb and login_storeb.
        if (list != null && list.size() > 0) {
            for (DownloadRecord record : list) {
                clearSelectedGame(record.type);
                clearLoginStore(record.type);
            }
        }

        clearMailBox();
        clearBarrageCursors();
        clearRecommendedGames();
        // Must stay after the loop above, which still reads this list.
        clearRelatedAccounts();
        clearVerifyTime();
        clearGesturePassword();
        clearFingerPrint();
        clearLastTime();
        clearArticles();
        clearQuizTimes();
        clearDiscoveryInfo();
        clearDailyNewsKeys();
        clearHomepageMain();

        // Drops an in-memory entry under a key that no method in this class writes, so it is reset
        // together with the stored data.
        MemoryCache.remove("cache_first_load_mainpagefragment");
    }

    /**
     * Reads the hex under "dev" through readValue; an absent or empty value returns null without a
     * decode attempt.
     */
    public PayloadRecord getDevConfig() {
        String valueStr = readValue("dev");
        return (TextUtils.isEmpty(valueStr)) ? null : decodeDevConfig(valueStr);
    }

    /**
     * Reverses the save chain: hex to bytes, then decrypt (which checks the digest), then
     * PayloadRecord.fromBytes. A null at either of the first two stages leaves the result null,
     * and the other decode methods follow the same steps for their own record types.
     */
    private PayloadRecord decodeDevConfig(String valueStr) {
        PayloadRecord record = null;
        byte[] byteconfig = CodecUtils.fromHexString(valueStr);
        if (byteconfig != null) {
            byteconfig = decrypt(byteconfig);
            if (byteconfig != null) {
                record = PayloadRecord.fromBytes(byteconfig);
            }
        }
        return record;
    }

    /**
     * Packs the three arguments into a PayloadRecord and stores it under the single key "dev",
     * replacing any earlier value.
     */
    public void saveDevConfig(String path, byte[] data, String token) {
        PayloadRecord dev = new PayloadRecord();
        dev.tag = path;
        dev.payload = data;
        dev.label = token;

        // The whole record is turned into bytes before it is encrypted, so the stored hex can only
        // be read back through decodeDevConfig.
        byte[] bytes = dev.toBytes();
        bytes = encrypt(bytes);

        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("dev",
                CodecUtils.toHexString(bytes));
        // commit writes synchronously and its boolean result is ignored; the cached copy is
        // updated afterwards either way.
        edit.commit();

        //同步到缓存cache中
        cacheValue("dev",
                (CodecUtils.toHexString(bytes)));
    }

    public AccountRecord getAppConfig() {
        String valueStr = readValue("app_config");
        return (TextUtils.isEmpty(valueStr)) ? null : decodeAppConfig(valueStr);
    }

    private AccountRecord decodeAppConfig(String valueStr) {
        AccountRecord record = null;
        byte[] byteconfig = CodecUtils.fromHexString(valueStr);
        if (byteconfig != null) {
            byteconfig = decrypt(byteconfig);
            if (byteconfig != null) {
                record = AccountRecord.fromBytes(byteconfig);
            }
        }
        return record;
    }

    /**
     * Fields are filled by position, not by matching names: userName goes to id, pwd to token, id
     * to secret, logServer to account, pushServer to region and appVersion to server. Readers of
     * getAppConfig must use these field names.
     */
    public void saveAppConfig(String userName, String pwd, String id, String logServer, String pushServer, String appVersion) {
        AccountRecord config = new AccountRecord();
        config.id = userName;
        config.token = pwd;
        config.secret = id;
        config.account = logServer;
        config.region = pushServer;
        config.server = appVersion;

        byte[] bytes = config.toBytes();
        bytes = encrypt(bytes);
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("app_config",
                CodecUtils.toHexString(bytes));
        edit.commit();
        cacheValue("app_config",
                CodecUtils.toHexString(bytes));
    }

    /**
     * Removes the key from preferences and then from MemoryCache; both are needed because
     * readValue returns a non-empty cached string without looking at preferences.
     */
    public void clearAppConfig() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("app_config");
        edit.commit();
        MemoryCache.remove("app_config");
    }

    /**
     * Returns null when mobile_login is absent or empty, otherwise the ShareRecord decoded by
     * decodeMobileLogin.
     */
    public ShareRecord getMobileLogin() {
        String valueStr = readValue("mobile_login");
        return (TextUtils.isEmpty(valueStr)) ? null : decodeMobileLogin(valueStr);
    }

    private ShareRecord decodeMobileLogin(String valueStr) {
        ShareRecord record = null;
        byte[] byteconfig = CodecUtils.fromHexString(valueStr);
        if (byteconfig != null) {
            byteconfig = decrypt(byteconfig);
            if (byteconfig != null) {
                record = ShareRecord.fromBytes(byteconfig);
            }
        }
        return record;
    }

    /**
     * A null record is ignored, so any earlier mobile_login value stays in place.
     */
    public void saveMobileLogin(ShareRecord data) {
        if (data != null) {
            byte[] bytes = data.toBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("mobile_login",
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("mobile_login",
                    CodecUtils.toHexString(bytes));
        }
    }

    public void clearMobileLogin() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("mobile_login");
        edit.commit();
        MemoryCache.remove("mobile_login");
    }

    /**
     * Returns the record last written by saveCurrentLoginInfo, or null when none is stored or
     * decryption fails.
     */
    public DownloadRecord getCurrentLogin() {
        String valueStr = readValue("current_login");
        return (TextUtils.isEmpty(valueStr)) ? null : decodeCurrentLogin(valueStr);
    }

    private DownloadRecord decodeCurrentLogin(String valueStr) {
        DownloadRecord record = null;
        byte[] byteconfig = CodecUtils.fromHexString(valueStr);
        if (byteconfig != null) {
            byteconfig = decrypt(byteconfig);
            if (byteconfig != null) {
                record = DownloadRecord.fromBytes(byteconfig);
            }
        }
        return record;
    }

    /**
     * Builds a DownloadRecord from loose fields: thumb into type, rank into url, level into rank,
     * channel into icon, port into count, token into title, account into subtitle. It then hands
     * the record to saveCurrentLoginInfo. The type field is the one used to detect a switch to
     * another login.
     */
    public void saveCurrentLogin(String thumb, int level, String rank, String channel, int port, String token, String account) {
        DownloadRecord data = new DownloadRecord();
        data.url = rank;
        data.type = thumb;
        data.icon = channel;
        data.rank = level;
        data.count = port;
        data.title = token;
        data.subtitle = account;
        saveCurrentLoginInfo(data);
    }

    public void saveCurrentLoginInfo(DownloadRecord data) {
        if (data != null) {
            // The previous record has to be read before the new one is written, because the
            // comparison needs the old type.
            DownloadRecord preLogin = getCurrentLogin();
            // Example: with type "x" stored, a new type "y" first clears the current login and the
            // mail box. The same type "x" keeps the mail box and only overwrites current_login.
            if (preLogin == null || !preLogin.type.equals(data.type)) {
                //如果跟前一个登陆不相同,则清除各个相关的资料
                clearCurrentLogin();
            }
            byte[] bytes = data.toBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("current_login",
                    CodecUtils.toHexString(bytes));
            edit.commit();

            cacheValue("current_login",
                    CodecUtils.toHexString(bytes));
        }
    }

    /**
     * Clearing the current login also clears mail_box, so the mailbox data is tied to whichever
     * login was current.
     */
    public void clearCurrentLogin() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("current_login");
        edit.commit();
        //同时清除各个相关的数据
        clearMailBox();
        MemoryCache.remove("current_login");
    }

    /**
     * Returns the stored TimedRecord or null; the decode steps mirror decodeDevConfig.
     */
    public TimedRecord getFilePicker() {
        String filepathStr = readValue("filepicker");
        return (TextUtils.isEmpty(filepathStr)) ? null : decodeFilePicker(filepathStr);
    }

    private TimedRecord decodeFilePicker(String filepathStr) {
        TimedRecord record = null;
        byte[] byteconfig = CodecUtils.fromHexString(filepathStr);
        if (byteconfig != null) {
            byteconfig = decrypt(byteconfig);
            if (byteconfig != null) {
                record = TimedRecord.fromBytes(byteconfig);
            }
        }
        return record;
    }

    public void saveFilePicker(TimedRecord data) {
        if (data != null) {
            byte[] bytes = data.toBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("filepicker",
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("filepicker",
                    CodecUtils.toHexString(bytes));
        }
    }

    public void clearFilePicker() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("filepicker");
        edit.commit();

        MemoryCache.remove("filepicker");
    }


    /**
     * Stores the flag as the text "true" or "false" under urs_first_login plus the id, so id "7"
     * gives the key urs_first_login7; a null id is ignored.
     */
    public void saveUrsFirstLogin(String ursId, boolean firstLogin) {
        if (ursId != null) {
            byte[] bytes = String.valueOf(firstLogin).getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("urs_first_login" + ursId,
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("urs_first_login" + ursId,
                    CodecUtils.toHexString(bytes));
        }
    }

    /**
     * Defaults to true when nothing is stored or decoding fails, so an unknown id counts as a
     * first login. Boolean.valueOf returns true only for the text "true" in any letter case.
     */
    public boolean isUrsFirstLogin(String ursId) {
        boolean ret = true;
        String valueStr = readValue("urs_first_login" + ursId);
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = Boolean.valueOf(new String(bytes));
                }
            }
        }
        return ret;
    }

    /**
     * Uses one fixed key for the whole app, not one per id; the value is the flag's text form.
     */
    public void saveFirstLoginVersion(boolean firstLogin) {
            byte[] bytes = String.valueOf(firstLogin).getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("first_login_version_2.0",
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("first_login_version_2.0",
                    CodecUtils.toHexString(bytes));
    }

    /**
     * Has the same default of true as isUrsFirstLogin when the key is absent or can't be read.
     */
    public boolean isFirstLoginVersion() {
        boolean ret = true;
        String valueStr = readValue("first_login_version_2.0");
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = Boolean.valueOf(new String(bytes));
                }
            }
        }
        return ret;
    }


    /**
     * Stores the id's bytes in the platform default charset under last_login; getLastLogin
     * rebuilds the string with the same default charset.
     */
    public void saveLastLogin(String ursId) {
        if (ursId != null) {
            byte[] bytes = ursId.getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("last_login",
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("last_login",
                    CodecUtils.toHexString(bytes));
        }
    }

    /**
     * Null when nothing is stored or when decryption or the digest check fails.
     */
    public String getLastLogin() {
        String ret = null;
        String valueStr = readValue("last_login");
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }


    /**
     * Kept under its own key, last_urs_login, apart from last_login; a null id is ignored.
     */
    public void saveLastUrsLogin(String ursId) {
        if (ursId != null) {
            byte[] bytes = ursId.getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("last_urs_login",
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("last_urs_login",
                    CodecUtils.toHexString(bytes));
        }
    }

    public String getLastUrsLogin() {
        String ret = null;
        String valueStr = readValue("last_urs_login");
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }


    /**
     * Only ursId is checked for null; info must also be non-null or getBytes throws. Key example:
     * id "9" gives discovery_info9.
     */
    public void saveDiscoveryInfo(String ursId, String info) {
        if (ursId != null) {
            byte[] bytes = info.getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("discovery_info" + ursId,
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("discovery_info" + ursId,
                    CodecUtils.toHexString(bytes));
        }
    }

    public String getDiscoveryInfo(String ursId) {
        String ret = null;
        String valueStr = readValue("discovery_info" + ursId);
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    /**
     * Removes every key that begins with discovery_info, whatever id follows, from both
     * MemoryCache and preferences.
     */
    public void clearDiscoveryInfo() {
        // getAll returns a snapshot, so removals queued on the separate editor don't disturb the
        // loop; they take effect only at the commit after it.
        Map<String, ?> virtualMap = getPrefs().getAll();
        SharedPreferences.Editor virtualEdit = getPrefs().edit();
        String key;
        for (Map.Entry<String, ?> entry : virtualMap.entrySet()) {
            key = entry.getKey();
            if (key != null && key.startsWith("discovery_info")) {
                virtualEdit.remove(key);
                MemoryCache.remove(key);
            }
        }
        virtualEdit.commit();
    }

    /**
     * One key serves all accounts, so a later save overwrites the earlier string.
     */
    public void saveRecommendedGames(String recommendedGamesStr) {
        if (recommendedGamesStr != null) {
            byte[] bytes = recommendedGamesStr.getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("recommended_games",
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("recommended_games",
                    CodecUtils.toHexString(bytes));
        }
    }

    public String getRecommendedGames() {
        String ret = null;
        String valueStr = readValue("recommended_games");
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    public void clearRecommendedGames() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("recommended_games");
        edit.commit();
        MemoryCache.remove("recommended_games");
    }

    /**
     * The null check covers only the value; through string concatenation, a null ursId builds the
     * key selected_gamenull.
     */
    public void saveSelectedGame(String ursId, String selectedGameStr) {
        if (selectedGameStr != null) {
            byte[] bytes = selectedGameStr.getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("selected_game" + ursId,
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("selected_game" + ursId,
                    CodecUtils.toHexString(bytes));

        }
    }

    public String getSelectedGame(String ursId) {
        String ret = null;
        String valueStr = readValue("selected_game" + ursId);
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    /**
     * Removes one account's entry; clearAllEntries calls this for each related account.
     */
    public void clearSelectedGame(String ursId) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("selected_game" + ursId);
        edit.commit();
        MemoryCache.remove("selected_game" + ursId);
    }


    /**
     * Returns null when nothing is stored, otherwise the list from decodeRelatedAccounts.
     */
    public ArrayList<DownloadRecord> getRelatedAccounts() {
        String valueStr = readValue("related_account");
        return (TextUtils.isEmpty(valueStr)) ? null : decodeRelatedAccounts(valueStr);
    }

    /**
     * The stored bytes are one Serializer blob holding a list of byte arrays, each being the
     * toBytes form of one DownloadRecord; castList is given byte[].class as the element type.
     */
    private ArrayList<DownloadRecord> decodeRelatedAccounts(String valueStr) {
        ArrayList<DownloadRecord> records = null;
        byte[] byteconfig = CodecUtils.fromHexString(valueStr);
        if (byteconfig != null) {
            byteconfig = decrypt(byteconfig);
            if (byteconfig != null) {
                ArrayList<byte[]> dataList = null;
                try {
                    dataList = Serializer.castList((ArrayList) Serializer.deserialize(byteconfig),
                            byte[].class);
                } catch (ClassCastException e) {
                }
                records = new ArrayList<DownloadRecord>();
                // Rebuilds the records in stored order, one DownloadRecord per byte array.
                for (byte[] item : dataList) {
                    records.add(DownloadRecord.fromBytes(item));
                }
            }
        }
        return records;

    }

    /**
     * Encrypts the whole list as one value rather than each record on its own, so the list is
     * always replaced as a unit; an empty list is still written.
     */
    public void saveRelatedAccounts(ArrayList<DownloadRecord> records) {
        if (records != null) {
            ArrayList<byte[]> dataList = new ArrayList<byte[]>();
            if (records != null) {
                for (DownloadRecord item : records) {
                    dataList.add(item.toBytes());
                }
            }
            byte[] bytes = Serializer.serialize(dataList);
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("related_account",
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("related_account",
                    CodecUtils.toHexString(bytes));
        }
    }

    public void clearRelatedAccounts() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("related_account");
        edit.commit();
        MemoryCache.remove("related_account");
    }

    /**
     * clearCurrentLogin also empties this key, so it can read as null after a login switch.
     */
    public FlagRecord getMailBox() {
        String valueStr = readValue("mail_box");
        return (TextUtils.isEmpty(valueStr)) ? null : decodeMailBox(valueStr);
    }

    private FlagRecord decodeMailBox(String valueStr) {
        FlagRecord record = null;
        byte[] byteconfig = CodecUtils.fromHexString(valueStr);
        if (byteconfig != null) {
            byteconfig = decrypt(byteconfig);
            if (byteconfig != null) {
                record = FlagRecord.fromBytes(byteconfig);
            }
        }
        return record;
    }

    /**
     * A null record is ignored; otherwise the earlier value is replaced.
     */
    public void saveMailBox(FlagRecord data) {
        if (data != null) {
            byte[] bytes = data.toBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("mail_box",
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("mail_box",
                    CodecUtils.toHexString(bytes));
        }
    }

    public void clearMailBox() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("mail_box");
        edit.commit();
        MemoryCache.remove("mail_box");
    }

    /**
     * The key is homepage_main plus ursID; only mainStr is checked for null.
     */
    public void saveHomepageMain(String ursID, String mainStr) {
        if (mainStr != null) {
            byte[] bytes = mainStr.getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("homepage_main" + ursID,
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("homepage_main" + ursID,
                    CodecUtils.toHexString(bytes));
        }
    }

    public String getHomepageMain(String ursID) {
        String ret = null;
        String valueStr = readValue("homepage_main" + ursID);
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    /**
     * Clears the entries of all ids at once by matching the homepage_main prefix.
     */
    public void clearHomepageMain() {
        Map<String, ?> virtualMap = getPrefs().getAll();
        SharedPreferences.Editor virtualEdit = getPrefs().edit();
        String key;
        for (Map.Entry<String, ?> entry : virtualMap.entrySet()) {
            key = entry.getKey();
            if (key != null && key.startsWith("homepage_main")) {
                virtualEdit.remove(key);
                MemoryCache.remove(key);
            }
        }
        virtualEdit.commit();
    }

    /**
     * The key is daily_news plus decksId, so decksId "3" gives daily_news3, which both
     * clearDailyNews and clearDailyNewsKeys match.
     */
    public void saveDailyNews(String decksId, String dailyStr) {
        if (dailyStr != null) {
            byte[] bytes = dailyStr.getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("daily_news" + decksId,
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("daily_news" + decksId,
                    CodecUtils.toHexString(bytes));
        }
    }

    public String getDailyNews(String decksId) {
        String ret = null;
        String valueStr = readValue("daily_news" + decksId);
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    /**
     * Removes every daily_news-prefixed key from both stores in one commit.
     */
    public void clearDailyNews() {
        Map<String, ?> virtualMap = getPrefs().getAll();
        SharedPreferences.Editor virtualEdit = getPrefs().edit();
        String key;
        for (Map.Entry<String, ?> entry : virtualMap.entrySet()) {
            key = entry.getKey();
            if (key != null && key.startsWith("daily_news")) {
                virtualEdit.remove(key);
                MemoryCache.remove(key);
            }
        }
        virtualEdit.commit();
    }

    /**
     * A time of 0 is dropped before anything is written, so 0 can never be read back. Other times
     * are stored as decimal text, so 1500 becomes "1500".
     */
    public void saveDailySaveTime(String key, long time) {
        if (time == 0) return;
        String timeVal = String.valueOf(time);
        byte[] bytes = timeVal.getBytes();
        bytes = encrypt(bytes);
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("daily_save_time" + key,
                CodecUtils.toHexString(bytes));
        edit.commit();
        cacheValue("daily_save_time" + key,
                CodecUtils.toHexString(bytes));
    }

    /**
     * Returns -1 when nothing is stored or decoding fails. Decrypted text that isn't a decimal
     * long would make Long.valueOf throw NumberFormatException.
     */
    public long getDailySaveTime(String key) {
        long timer = -1;
        String valueStr = readValue("daily_save_time" + key);
        if (!TextUtils.isEmpty( valueStr )){
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    timer = Long.valueOf(new String(bytes));
                }
            }
        }
        return timer;
    }

    /**
     * Matches the same daily_news prefix as clearDailyNews; the keys from saveDailySaveTime don't
     * start with it and remain.
     */
    public void clearDailyNewsKeys() {
        Map<String, ?> virtualMap = getPrefs().getAll();
        SharedPreferences.Editor virtualEdit = getPrefs().edit();
        String key;
        for (Map.Entry<String, ?> entry : virtualMap.entrySet()) {
            key = entry.getKey();
            if (key != null && key.startsWith("daily_news")) {
                virtualEdit.remove(key);
                MemoryCache.remove(key);
            }
        }
        virtualEdit.commit();
    }

    /**
     * The key is article, then type, then ursId, so type "news" with id "42" gives articlenews42;
     * clearArticles removes every key with the article prefix.
     */
    public void saveArticle(String ursId, String type, String articleStr) {
        if (articleStr != null) {
            byte[] bytes = articleStr.getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("article" + type + ursId,
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("article" + type + ursId,
                    CodecUtils.toHexString(bytes));
        }
    }

    public String getArticle(String ursId, String type) {
        String ret = null;
        String valueStr = readValue("article" + type + ursId);
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    public void clearArticles() {
        Map<String, ?> virtualMap = getPrefs().getAll();
        SharedPreferences.Editor virtualEdit = getPrefs().edit();
        String key;
        for (Map.Entry<String, ?> entry : virtualMap.entrySet()) {
            key = entry.getKey();
            if (key != null && key.startsWith("article")) {
                virtualEdit.remove(key);
                MemoryCache.remove(key);
            }
        }
        virtualEdit.commit();
    }

    /**
     * The key is daily_cursor plus decksId; a null cursor is ignored.
     */
    public void saveDailyCursor(String decksId, String cursorStr) {
        if (cursorStr != null) {
            byte[] cursorBytes = cursorStr.getBytes();
            cursorBytes = encrypt(cursorBytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("daily_cursor" + decksId,
                    CodecUtils.toHexString(cursorBytes));
            edit.commit();

            cacheValue("daily_cursor" + decksId,
                    CodecUtils.toHexString(cursorBytes));
        }
    }

    public String getDailyCursor(String decksId) {
        String ret = null;
        String valueStr = readValue("daily_cursor" + decksId);
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    /**
     * Drops the cursors of all decks at once by the daily_cursor prefix.
     */
    public void clearDailyCursors() {
        Map<String, ?> virtualMap = getPrefs().getAll();
        SharedPreferences.Editor virtualEdit = getPrefs().edit();
        String key;
        for (Map.Entry<String, ?> entry : virtualMap.entrySet()) {
            key = entry.getKey();
            if (key != null && key.startsWith("daily_cursor")) {
                virtualEdit.remove(key);
                MemoryCache.remove(key);
            }
        }
        virtualEdit.commit();
    }

    /**
     * There is no null check, so password must be non-null. An empty password gives a payload that
     * decrypt rejects, so getGesturePassword then returns null as though none were set.
     */
    public void saveGesturePassword(String password) {
        byte[] bytes = password.getBytes();
        bytes = encrypt(bytes);
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("gesture_password",
                CodecUtils.toHexString(bytes));
        edit.commit();
        cacheValue("gesture_password",
                CodecUtils.toHexString(bytes));
    }

    public String getGesturePassword() {
        String ret = null;
        String valueStr = readValue("gesture_password");
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    public void clearGesturePassword() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("gesture_password");
        edit.commit();
        MemoryCache.remove("gesture_password");
    }

    /**
     * Stores the passed ursID string under the fixed key verify_time; the argument must be
     * non-null.
     */
    public void saveVerifyTime(String ursID) {
        byte[] bytes = ursID.getBytes();
        bytes = encrypt(bytes);
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("verify_time",
                CodecUtils.toHexString(bytes));
        edit.commit();
        cacheValue("verify_time",
                CodecUtils.toHexString(bytes));
    }

    public String getVerifyTime() {
        String ret = null;
        String valueStr = readValue("verify_time");
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    public void clearVerifyTime() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("verify_time");
        edit.commit();
        MemoryCache.remove("verify_time");
    }

    /**
     * Stores the long as decimal text; unlike saveDailySaveTime, this also writes 0 and negative
     * values.
     */
    public void saveLastTime(long last) {
        String lastStr = String.valueOf(last);
        byte[] bytes = lastStr.getBytes();
        bytes = encrypt(bytes);
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("last_time",
                CodecUtils.toHexString(bytes));
        edit.commit();
        cacheValue("last_time",
                CodecUtils.toHexString(bytes));
    }

    /**
     * -1 means absent or unreadable; a stored -1 reads back the same, so the two cases can't be
     * told apart.
     */
    public long getLastTime() {
        long last = -1;
        String valueStr = readValue("last_time");
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    last = Long.valueOf(new String(bytes));
                }
            }
        }
        return last;
    }

    public void clearLastTime() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("last_time");
        edit.commit();
        MemoryCache.remove("last_time");
    }

    /**
     * The key is quiz_time plus q, so q "a1" gives quiz_timea1.
     */
    public void saveQuizTime(long recent, String q) {
        String recentStr = String.valueOf(recent);
        byte[] bytes = recentStr.getBytes();
        bytes = encrypt(bytes);
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("quiz_time" + q,
                CodecUtils.toHexString(bytes));
        edit.commit();
        cacheValue("quiz_time" + q,
                CodecUtils.toHexString(bytes));
    }

    public long getQuizTime(String q) {
        long recent = -1;
        String valueStr = readValue("quiz_time" + q);
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    recent = Long.valueOf(new String(bytes));
                }
            }
        }
        return recent;
    }

    /**
     * Removes the quiz times for all values of q by prefix.
     */
    public void clearQuizTimes() {
        Map<String, ?> virtualMap = getPrefs().getAll();
        SharedPreferences.Editor virtualEdit = getPrefs().edit();
        String key;
        for (Map.Entry<String, ?> entry : virtualMap.entrySet()) {
            key = entry.getKey();
            if (key != null && key.startsWith("quiz_time")) {
                virtualEdit.remove(key);
                MemoryCache.remove(key);
            }
        }
        virtualEdit.commit();
    }


    /**
     * Only decksId is checked; cursorStr must be non-null or getBytes throws.
     */
    public void saveBarrageCursor(String decksId, String cursorStr) {
        if (decksId != null) {
            byte[] bytes = cursorStr.getBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("barrage_cursor" + decksId,
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("barrage_cursor" + decksId,
                    CodecUtils.toHexString(bytes));
        }
    }

    public String getBarrageCursor(String decksId) {
        String ret = null;
        String valueStr = readValue("barrage_cursor" + decksId);
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = new String(bytes);
                }
            }
        }
        return ret;
    }

    /**
     * Removes every barrage_cursor-prefixed key from both stores.
     */
    public void clearBarrageCursors() {
        Map<String, ?> virtualMap = getPrefs().getAll();
        SharedPreferences.Editor virtualEdit = getPrefs().edit();
        String key;
        for (Map.Entry<String, ?> entry : virtualMap.entrySet()) {
            key = entry.getKey();
            if (key != null && key.startsWith("barrage_cursor")) {
                virtualEdit.remove(key);
                MemoryCache.remove(key);
            }
        }
        virtualEdit.commit();
    }

    /**
     * Writes the tick as decimal text under danma_time plus decksId; clearAllEntries doesn't
     * remove these keys.
     */
    public void saveDanmaTime(long tick, String decksId) {
        String tickStr = String.valueOf(tick);
        byte[] bytes = tickStr.getBytes();
        bytes = encrypt(bytes);
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("danma_time" + decksId,
                CodecUtils.toHexString(bytes));

        edit.commit();
        cacheValue("danma_time" + decksId,
                CodecUtils.toHexString(bytes));
    }


    /**
     * Stores the flag as the text "true" or "false" under the fixed key finger_print.
     */
    public void saveFingerPrint(boolean state) {
        byte[] bytes = String.valueOf(state).getBytes();
        bytes = encrypt(bytes);
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("finger_print",
                CodecUtils.toHexString(bytes));
        edit.commit();
        cacheValue("finger_print",
                CodecUtils.toHexString(bytes));
    }

    /**
     * Defaults to false when unset or unreadable, the opposite of the two first-login flags.
     */
    public boolean isFingerPrint() {
        boolean ret = false;
        String valueStr = readValue("finger_print");
        if (!TextUtils.isEmpty(valueStr)) {
            byte[] byteconfig = CodecUtils.fromHexString(valueStr);
            if (byteconfig != null) {
                byte[] bytes = decrypt(byteconfig);
                if (bytes != null) {
                    ret = Boolean.valueOf(new String(bytes));
                }
            }
        }
        return ret;
    }

    public void clearFingerPrint() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("finger_print");
        edit.commit();
        MemoryCache.remove("finger_print");
    }

    /**
     * Only ursID is checked, so data must be non-null. clearAllEntries removes entries written
     * here only for ids found in the related-account list.
     */
    public void saveLoginStore(String ursID, DownloadRecord data) {
        if (ursID != null) {

            byte[] bytes = data.toBytes();
            bytes = encrypt(bytes);
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putString("login_store" + ursID,
                    CodecUtils.toHexString(bytes));
            edit.commit();
            cacheValue("login_store" + ursID,
                    CodecUtils.toHexString(bytes));
        }
    }

    /**
     * Null when nothing is stored under login_store plus the id.
     */
    public DownloadRecord getLoginStore(String ursID) {
        String valueStr = readValue("login_store" + ursID);
        return (TextUtils.isEmpty(valueStr)) ? null : decodeLoginStore(valueStr);
    }


    private DownloadRecord decodeLoginStore(String valueStr) {
        DownloadRecord record = null;
        byte[] byteconfig = CodecUtils.fromHexString(valueStr);
        if (byteconfig != null) {
            byteconfig = decrypt(byteconfig);
            if (byteconfig != null) {
                record = DownloadRecord.fromBytes(byteconfig);
            }
        }
        return record;
    }

    public void clearLoginStore(String ursID) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove("login_store" + ursID);
        edit.commit();
        MemoryCache.remove("login_store" + ursID);
    }

    /**
     * Copies src from srcPos up to but not including srcEnd into dst starting at dstPos, then
     * returns dst. An empty or reversed range returns null instead, but callers here ignore the
     * result, so for an empty payload the target array stays as allocated. dst must be large
     * enough or an ArrayIndexOutOfBoundsException is thrown.
     */
    private byte[] copyBytes(byte[] src, int srcPos, int srcEnd, byte[] dst, int dstPos) {
        if ((srcEnd - srcPos) <= 0) {
            dst = null;
        } else {
            for (int i = srcPos; i < srcEnd; i++) {
                dst[(i - srcPos + dstPos)] = src[i];
            }
        }
        return dst;
    }

    // 加密: 16字节随机前缀 + 数据 + 16字节校验
    private byte[] encrypt(byte[] rawKey) {
        // The digest is taken over the plaintext before it is wrapped, so decrypt can check the
        // payload once the 16-byte prefix is removed.
        byte[] md5 = CodecUtils.md5OfBytes(rawKey);
        // Layout: 16 prefix bytes, then the payload, then 16 digest bytes. Example: a 5-byte
        // payload gives 37 bytes, with the payload at 16 to 20 and the digest at 21 to 36.
        byte[] prekey = new byte[rawKey.length + 16 + 16];
        copyBytes(CodecUtils.randomBytes(16), 0, 16, prekey, 0);
        copyBytes(rawKey, 0, rawKey.length, prekey, 16);
        // Copies only the first 16 bytes of the digest, which fill the trailer exactly.
        copyBytes(md5, 0, 16, prekey, rawKey.length + 16);
        // Encrypts the whole 16+n+16 buffer with the key from ClientInfo.getKey, so the layout
        // does not show in the stored hex.
        return AesCipher.encrypt(prekey, ClientInfo.getKey(context));
    }

    // 解密
    private byte[] decrypt(byte[] rawKey) {
        // If AesCipher.decrypt yields null, the method returns null.
        byte[] prekey = AesCipher.decrypt(rawKey, ClientInfo.getKey(context));
        byte[] ret = null;
        if (prekey == null) {

        } else {
            // A plaintext of 32 bytes or fewer has no room for a payload and yields null, so an
            // empty stored value reads back as null.
            if ((prekey.length - 16 - 16) <= 0) {

            } else {
                int length = prekey.length - 16 - 16;
                ret = new byte[length];

                // The payload is everything between the 16-byte prefix and the 16-byte trailer;
                // for 37 bytes that is 16 to 20.
                copyBytes(prekey, 16, prekey.length - 16, ret, 0);
                byte[] md5 = new byte[16];
                copyBytes(prekey, (prekey.length - 16), prekey.length, md5, 0);
                // Recomputes the digest over the extracted payload and compares it with the
                // trailer; any mismatch yields null, so callers fall back to their defaults.
                byte[] after_md5 = CodecUtils.md5OfBytes(ret);

                boolean bEquals = Arrays.equals(md5, after_md5);
                if (!bEquals) {
                    ret = null;
                }
            }
        }
        return ret;
    }

    /**
     * Checks MemoryCache first and returns its string when non-empty; otherwise it reads
     * preferences and returns null for a missing or empty value.
     */
    private String readValue(String key) {
        CacheModels.CacheEntry<String> record = MemoryCache.<String>get(key);
        String value = null;
        if (record == null || TextUtils.isEmpty(record.value)) {
            record = new CacheModels.CacheEntry<String>();
            // A fresh entry goes into MemoryCache before preferences are read, and it is filled
            // only when preferences hold a non-empty string; otherwise it stays unfilled and the
            // next call reads preferences again.
            MemoryCache.put(key, record);
            value = getPrefs().getString(key, "");
            if (!TextUtils.isEmpty(value)) {
                record.withValue(value);
            } else {
                value = null;
            }
        } else {
            value = record.value;
        }

        return value;
    }


    /**
     * Copies a just-committed value into MemoryCache so the next readValue returns it without
     * touching preferences; an existing entry is reused and overwritten, and a missing one is
     * created.
     */
    private void cacheValue(String key, String value) {
        CacheModels.CacheEntry<String> record = MemoryCache.<String>get(key);
        if (record == null) {
            record = new CacheModels.CacheEntry<String>();
        }
        // put is called even for an existing entry, so the key is present in MemoryCache after
        // every save.
        MemoryCache.put(key, record);
        record.withValue(value);
    }
}
