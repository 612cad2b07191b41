/*
 * Checks Utils helpers: MD5 over the UTF-8 bytes of ASCII and Cyrillic text, agreement between the
 * hex and byte-array MD5 forms, decimal reading of a timezone offset, and logging a Bundle that
 * holds a null string.
 */
package com.calvotor.common_lib.utils;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.math.BigInteger;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5HashesEveryUtf8ByteAndKeepsLeadingZeros() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.md5("a"));
        assertEquals("608333adc72f545078ede3aad71bfe74", Utils.md5("привет"));
        assertEquals("608333adc72f545078ede3aad71bfe74", String.format("%032x", new BigInteger(1, Utils.md5byteArray("привет"))));
    }

    @Test
    public void timezoneOffsetDigitsAreDecimal() {
        // "+0809" must read as 8 hours and 9 minutes, 8 * 60 + 9 = 489 minutes.
        assertEquals(8 * 60 + 9, Utils.map2timezone(Collections.<String, Object>singletonMap("date", "2016-05-01T10:00:00+0809"), "date"));
    }

    @Test
    public void logBundleTakesNullValues() {
        Bundle bundle = new Bundle();
        bundle.putString("message", null);
        Utils.logBundle("push", bundle);
    }
}
