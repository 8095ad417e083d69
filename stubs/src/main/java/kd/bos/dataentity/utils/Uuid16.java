// Stand-in for the Kingdee Cosmic platform: a unique key of 16 characters.
package kd.bos.dataentity.utils;

import java.security.SecureRandom;
import java.util.Base64;

public final class Uuid16 {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String text;

    private Uuid16(String text) {
        this.text = text;
    }

    /** 96 random bits, written as 16 URL-safe Base64 characters. */
    public static Uuid16 create() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        return new Uuid16(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
    }

    @Override
    public String toString() {
        return text;
    }
}
