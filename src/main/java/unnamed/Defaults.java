package unnamed;

public abstract class Defaults {

    /**
     * EMPTY is created before the static block initializes ConstantsHolder.
     */
    public static final EmptyRegistry EMPTY = new EmptyRegistry();

    static {
        // Touches ConstantsHolder so that it is initialized together with this class
        ConstantsHolder constants = ConstantsHolder.INSTANCE;
    }

}
