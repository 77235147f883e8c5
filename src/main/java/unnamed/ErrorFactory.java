package unnamed;

import java.util.AbstractMap;
import java.util.Map;

public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static UnsupportedOperationException unsupported(Object input) {
        return new UnsupportedOperationException("Encoding is not supported: " + input);
    }

    /** Binds a type to a codec entry, for Registry.register. */
    public static Map.Entry<Class<?>, CodecEntry> bind(Class<?> type, CodecEntry entry) {
        return new AbstractMap.SimpleImmutableEntry<>(type, entry);
    }

}
