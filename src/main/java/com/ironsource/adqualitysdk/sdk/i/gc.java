/*
 * Supplies four values through its overridden methods: two strings built by the character decoder,
 * the DTBAdRequest class, and a bl wrapper around the first string. Two static counters, ﻛ and ﾒ,
 * are updated modulo 128 on each call. Their parity decides which arithmetic is used to build a
 * decoder key.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.amazon.device.ads.DTBAdRequest;

public final class gc extends gk {
    private static int ﻛ = 1;
    /**
     * XORed into every decoded character; the cast to char keeps only its low 16 bits.
     */
    private static long ﾇ = 3064242714495647321L;
    private static int ﾒ;

    // XOR-decodes the given characters using the shared state held in i
    private static String ﻐ(String s, int key) {
        // Decoding is done while holding the lock on i.ﾒ because the index and key are kept in
        // shared fields rather than locals.
        char[] chars = (char[]) (s != null ? s.toCharArray() : s);
        String result;
        synchronized (i.ﾒ) {
            i.ｋ = key;
            char[] decoded = new char[chars.length];
            i.ﾇ = 0;
            while (i.ﾇ < chars.length) {
                // Each output character is the input character XOR (index times key) XOR the long
                // constant. Position 0 therefore depends only on the constant.
                decoded[i.ﾇ] = (char) (int) (chars[i.ﾇ] ^ i.ﾇ * i.ｋ ^ ﾇ);
                i.ﾇ++;
            }
            result = new String(decoded);
        }
        return result;
    }

    @Override
    public final String ﻛ() {
        int zero = 2 % 2;
        // With ﻛ at its initial value of 1, state is 18, ﾒ becomes 18 and the even branch of the
        // key choice is taken.
        int state = ﻛ + 17;
        ﾒ = state % 128;
        return ﻐ("",
                state % 2 != 0 ? 6875 << TextUtils.indexOf("", 'c', 0, 0) : 14172 - TextUtils.indexOf("", '0', 0, 0))
                .intern();
    }

    @Override
    public final Class ｋ() {
        int zero = 2 % 2;
        int state = ﾒ;
        int next = state + 21;
        ﻛ = next % 128;
        if (next % 2 == 0) {
            int trap = 72 / 0;
        }
        state += 25;
        ﻛ = state % 128;
        if (state % 2 == 0) {
            ((gc) null).super$hashCode();
            throw null;
        }
        return DTBAdRequest.class;
    }

    @Override
    public final String ﾇ() {
        int zero = 2 % 2;
        int state = ﻛ + 85;
        ﾒ = state % 128;
        int parity = state % 2;
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        // The sign of the global action key timeout, as -1, 0 or 1, either shifts 56736 or is
        // added to it. Odd and even counter states give different keys.
        return (parity != 0
                ? ﻐ("",
                56736 << (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1))
                : ﻐ("",
                (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 56736)).intern();
    }

    @Override
    public final bg ﾒ() {
        int zero = 2 % 2;
        // The wrapper is built from ﻛ(), so calling this method also advances the ﻛ/ﾒ counters
        // before its own update.
        bl result = new bl(ﻛ());
        int state = ﾒ + 85;
        ﻛ = state % 128;
        if (state % 2 == 0) {
            throw null;
        }
        return result;
    }

    private int super$hashCode() {
        return super.hashCode();
    }
}
