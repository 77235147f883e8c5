/*
 * Builds, but does not throw, the exception naming an input that cannot be encoded.
 */
package unnamed;

public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static UnsupportedOperationException unsupported(Object input) {
        return new UnsupportedOperationException("Encoding is not supported: " + input);
    }

}
