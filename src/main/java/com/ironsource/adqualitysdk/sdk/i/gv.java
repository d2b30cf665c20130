/*
 * Supplies two strings, the HyBid class and a bz wrapper through overridden methods. Each string
 * comes from a decoder that walks a static byte table, or a short table if the byte table is null,
 * backwards. Constant offsets ﻐ and ﻛ are added to the arguments, and every new character is the
 * previous one plus a keyed delta. Two counters, ﱡ and ﺙ, pass values back and forth modulo 128 on
 * each call.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import net.pubnative.lite.sdk.HyBid;

public final class gv extends gk {
    private static int ﱡ = 1;
    private static int ﺙ;
    private static int ﻐ = -329350081;
    private static int ﻛ = -156524065;
    /**
     * Added to lengthDelta to give the character count, and to a table entry when the count is
     * read from the table.
     */
    private static int ｋ = 99;
    private static short[] ﾇ;
    private static byte[] ﾒ = {};

    // Decodes a string from the byte (or short) table using the shared state held in l
    private static String ﾒ(int offset, byte key, int lengthDelta, int firstChar, short delta) {
        String result;
        synchronized (l.ﻏ) {
            StringBuilder builder = new StringBuilder();
            int bias = ｋ;
            int count = lengthDelta + bias;
            int lengthFromTable = 0;
            // A computed count of exactly -1 means the real length is stored in the table at ﻐ +
            // offset.
            if (count == -1) {
                lengthFromTable = 1;
            }
            if (lengthFromTable != 0) {
                byte[] bytes = ﾒ;
                if (bytes != null) {
                    count = (byte) (bytes[ﻐ + offset] + bias);
                } else {
                    count = (short) (ﾇ[ﻐ + offset] + bias);
                }
            }
            // A count of zero or less leaves the builder empty and the table is not read.
            if (count > 0) {
                // The read position starts at the far end of the run and moves down by one per
                // character.
                l.ﻐ = offset + count - 2 + ﻐ + lengthFromTable;
                l.ｋ = key;
                l.ﾒ = (char) (firstChar + ﻛ);
                builder.append(l.ﾒ);
                l.ﾇ = l.ﾒ;
                l.ﻛ = 1;
                while (l.ﻛ < count) {
                    byte[] bytes = ﾒ;
                    if (bytes != null) {
                        byte value = bytes[l.ﻐ--];
                        // Characters build on each other: previous char plus ((entry + delta) XOR
                        // key). An error in one entry therefore carries into every later
                        // character.
                        l.ﾒ = (char) (l.ﾇ + ((byte) (value + delta) ^ l.ｋ));
                    } else {
                        short value = ﾇ[l.ﻐ--];
                        l.ﾒ = (char) (l.ﾇ + ((short) (value + delta) ^ l.ｋ));
                    }
                    builder.append(l.ﾒ);
                    l.ﾇ = l.ﾒ;
                    l.ﻛ++;
                }
            }
            result = builder.toString();
        }
        return result;
    }

    @Override
    public final String ﻛ() {
        int zero = 2 % 2;
        int state = ﱡ + 37;
        ﺙ = state % 128;
        int parity = state % 2;
        // If the minimum fling velocity is below 65536, the shift gives 0, so lengthDelta is -90
        // and the count is -90 + 99 = 9.
        String s = ﾒ(329350108 - Color.green(0), (byte) (android.os.Process.getGidForName("") + 100),
                (ViewConfiguration.getMinimumFlingVelocity() >> 16) - 90, ImageFormat.getBitsPerPixel(0) + 156524178,
                (short) (TextUtils.indexOf("", "", 0) + 34)).intern();
        // The counter is stepped again after decoding, so one call changes ﱡ and ﺙ in turn.
        int next = ﺙ + 57;
        ﱡ = next % 128;
        if (next % 2 == 0) {
            int trap = 99 / 0;
        }
        return s;
    }

    @Override
    public final Class ｋ() {
        int zero = 2 % 2;
        int state = ﱡ + 107;
        ﺙ = state % 128;
        if (state % 2 != 0) {
            ((gv) null).super$hashCode();
            throw null;
        }
        return HyBid.class;
    }

    @Override
    public final String ﾇ() {
        int zero = 2 % 2;
        int state = ﺙ + 19;
        ﱡ = state % 128;
        int parity = state % 2;
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        int offset = (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 329350080;
        byte key = (byte) (-97 - (ViewConfiguration.getDoubleTapTimeout() >> 16));
        // If getPackedPositionChild(0L) returns -1, lengthDelta is -71, giving a count of 28.
        int lengthDelta = ExpandableListView.getPackedPositionChild(0L) - 70;
        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        // The sign of complexToFraction(0, 0, 0), as -1, 0 or 1, shifts the first character.
        String s = ﾒ(offset, key, lengthDelta, (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 156524175,
                (short) (KeyEvent.normalizeMetaState(0) - 40)).intern();
        int next = ﱡ + 5;
        ﺙ = next % 128;
        if (next % 2 != 0) {
            ((gv) null).super$hashCode();
            throw null;
        }
        return s;
    }

    @Override
    public final bg ﾒ() {
        int zero = 2 % 2;
        // The string comes from ﻛ(), which also steps the counters before this method's own step.
        bz result = new bz(ﻛ());
        int state = ﱡ + 21;
        ﺙ = state % 128;
        int parity = state % 2;
        return result;
    }

    private int super$hashCode() {
        return super.hashCode();
    }
}
