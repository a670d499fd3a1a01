/*
 * Checks the query-string codec and the AES helpers. A parameter list is encoded form-style and
 * parsed back into a map. A key from md5OfString seals a short JSON message that only the same key
 * opens again.
 */
package com.netease.gamebox.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.netease.gamebox.net.BasicNameValuePair;
import com.netease.gamebox.net.NameValuePair2;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class CodecTest {

    @Test
    public void queryStringEncodesAndParsesBack() {
        ArrayList<NameValuePair2> params = new ArrayList<NameValuePair2>();
        params.add(new BasicNameValuePair("device_id", "a b&c"));
        params.add(new BasicNameValuePair("mobile", "13800000000"));
        String query = CodecUtils.buildQueryString(params);
        // A space becomes '+' and an '&' inside a value becomes %26, so the '&' between pairs
        // stays unambiguous.
        assertEquals("device_id=a+b%26c&mobile=13800000000", query);
        HashMap<String, String> parsed = CodecUtils.parseQueryString(query);
        assertEquals("a b&c", parsed.get("device_id"));
        assertEquals("13800000000", parsed.get("mobile"));
        // A piece with no '=' makes the whole parse return null rather than an empty map.
        assertNull(CodecUtils.parseQueryString("novalue"));
    }

    @Test
    public void aesRoundTripAndWrongKey() {
        byte[] key = CodecUtils.md5OfString("device key");
        byte[] message = "{\"code\":200}".getBytes();
        byte[] sealed = AesCipher.encrypt(message, key);
        // The 12-byte message seals to exactly one 16-byte block.
        assertEquals(16, sealed.length);
        assertArrayEquals(message, AesCipher.decrypt(sealed, key));
        // A wrong key makes decrypt return null instead of throwing.
        assertNull(AesCipher.decrypt(sealed, CodecUtils.md5OfString("other key")));
    }
}
