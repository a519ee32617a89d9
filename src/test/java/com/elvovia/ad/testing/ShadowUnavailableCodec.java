/*
 * Robolectric shadow of MediaCodec that makes construction fail with an IOException for any name
 * ending in "/unavailable"; every other name goes to the stock shadow. sneakyThrow lets that
 * checked exception escape a constructor hook that declares none, so tests reach the
 * create-failure path.
 */
package com.elvovia.ad.testing;

import android.media.MediaCodec;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/** A device without a decoder for any "&lt;kind&gt;/unavailable" type. */
@Implements(MediaCodec.class)
public class ShadowUnavailableCodec extends ShadowMediaCodec {
    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (name.endsWith("/unavailable")) {
            ShadowUnavailableCodec.<RuntimeException>sneakyThrow(new IOException("no decoder for " + name));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
