/*
 * Keeps a private copy of the key bytes and renders them in base64.
 */
package unnamed;

import java.util.Base64;

public final class PresharedKey {

    private final byte[] key;

    public PresharedKey(byte[] key) {
        this.key = key.clone();
    }

    /** The key's bytes in base64. */
    public String asString() {
        return Base64.getEncoder().encodeToString(key);
    }

}
