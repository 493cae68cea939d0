package no.dalletro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RRCryptoUtilTest {

    @Test
    public void encryptedTextIsReadBackAndOtherTextIsRefused() throws Exception {
        String sealed = RRCryptoUtil.encrypt("17,1001", 0);
        assertNotEquals(sealed, RRCryptoUtil.encrypt("17,1001", 0));
        assertEquals("17,1001", RRCryptoUtil.decrypt(sealed, 0));
        try {
            RRCryptoUtil.decrypt("1234", 0);
            fail("plain text read as encrypted");
        } catch (UnsupportedEncodingException expected) {
        }
    }
}
