/*
 * Checks that CacheStore keeps the current login encrypted and rejects a stored value that has
 * been changed. Each test reads the hex string the store mirrored into MemoryCache under
 * current_login. Clearing MemoryCache forces the next read to go back through the stored copy.
 */
package com.netease.gamebox.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.util.CodecUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GameBoxApplication.class)
public class CacheStoreTest {

    /**
     * The hex string the store wrote to its preference file; the same string is mirrored here.
     */
    private String stored() {
        return (String) MemoryCache.get("current_login").value;
    }

    @Test
    public void loginIsStoredEncryptedAndReadBack() {
        CacheStore.getInstance().saveCurrentLogin("user-1", 2, "token-abc", "name@mail.example", 1, "Nick", "avatar.png");
        // If the token were stored in plain form, its hex encoding would appear inside the stored
        // hex string.
        assertFalse(stored().contains(CodecUtils.toHexString("token-abc".getBytes())));

        // Without this clear, the read could be answered from the in-memory copy instead of
        // decrypting the stored value.
        MemoryCache.clear();
        DownloadRecord login = CacheStore.getInstance().getCurrentLogin();
        // The record's fields carry the login as saved: type is the user id, url the token, icon
        // the account name, rank the second argument and title the nickname.
        assertEquals("user-1", login.type);
        assertEquals("token-abc", login.url);
        assertEquals("name@mail.example", login.icon);
        assertEquals(2, login.rank);
        assertEquals("Nick", login.title);
    }

    @Test
    public void tamperedValueReadsAsNull() {
        CacheStore.getInstance().saveCurrentLogin("user-1", 2, "token-abc", "name@mail.example", 1, "Nick", "avatar.png");
        String stored = stored();
        char last = stored.charAt(stored.length() - 1);
        // The last hex digit is flipped ('0' becomes '1', any other digit becomes '0'), so the
        // value always differs from what was written and the read must yield null.
        MemoryCache.get("current_login").value = stored.substring(0, stored.length() - 1) + (last == '0' ? '1' : '0');
        assertNull(CacheStore.getInstance().getCurrentLogin());
    }
}
