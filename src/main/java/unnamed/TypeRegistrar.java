/*
 * Registers eight CodecEntry records for Message.class, numbered 1 to 8, all in DEFAULT mode, when
 * the class is initialized. INSTANCE is created before the static block runs, because it comes
 * first in the text. Any call to encode throws.
 */
package unnamed;

import java.util.Map;

public final class TypeRegistrar implements Encoder {

    public static final TypeRegistrar INSTANCE = new TypeRegistrar();

    @Override
    public final void encode(Object input, Object nonNull) {
        // Builds an exception from the input and throws it; nonNull is ignored.
        throw ErrorFactory.unsupported(input);
    }

    static {
        // The entries share the key Message.class and differ only in their number.
        Registry.register(Map.entry(Message.class, new CodecEntry(1, CodecMode.DEFAULT)));
        Registry.register(Map.entry(Message.class, new CodecEntry(2, CodecMode.DEFAULT)));
        Registry.register(Map.entry(Message.class, new CodecEntry(3, CodecMode.DEFAULT)));
        Registry.register(Map.entry(Message.class, new CodecEntry(4, CodecMode.DEFAULT)));
        Registry.register(Map.entry(Message.class, new CodecEntry(5, CodecMode.DEFAULT)));
        Registry.register(Map.entry(Message.class, new CodecEntry(6, CodecMode.DEFAULT)));
        Registry.register(Map.entry(Message.class, new CodecEntry(7, CodecMode.DEFAULT)));
        Registry.register(Map.entry(Message.class, new CodecEntry(8, CodecMode.DEFAULT)));
    }

}
