package com.beltetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import com.beltetec.sdk.tools.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void rsaEncryptGivesBase64OfOneKeyBlockDifferentEachCall() {
        String first = Util.RSAEncrypt("tokenId=t&encrypt=false&type=p2p");
        String second = Util.RSAEncrypt("tokenId=t&encrypt=false&type=p2p");
        assertEquals(256, Base64.decode(first, Base64.NO_WRAP).length);
        assertNotEquals(first, second);
    }
}
