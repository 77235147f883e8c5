package unnamed;

/** The type that TypeRegistrar binds to its codec entries. */
public final class Message {
}
