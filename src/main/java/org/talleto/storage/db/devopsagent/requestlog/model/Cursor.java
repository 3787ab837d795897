package org.talleto.storage.db.devopsagent.requestlog.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The position after the last row of a page (rows come newest first): its request time and id.
 */
public record Cursor(long requestTime, long id) {

    public String encode() {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((requestTime + ":" + id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @throws IllegalArgumentException when {@code raw} is not an encoded cursor
     */
    public static Cursor decode(String raw) {
        String[] parts = new String(Base64.getUrlDecoder().decode(raw), StandardCharsets.UTF_8).split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Malformed cursor");
        }
        return new Cursor(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
    }
}
