/*
 * Collects class-to-CodecEntry bindings in registration order, in a copy-on-write list so reads
 * can run while others register.
 */
package unnamed;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {

    /** The bindings registered so far, in order. */
    public static final List<Map.Entry<Class<?>, CodecEntry>> BINDINGS = new CopyOnWriteArrayList<>();

    public static void register(Map.Entry<Class<?>, CodecEntry> binding) {
        BINDINGS.add(binding);
    }

}
