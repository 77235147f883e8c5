package unnamed;

/** A registry that holds no bindings. */
public final class EmptyRegistry {
}
