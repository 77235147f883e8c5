/*
 * A holder with no fields, reachable only through its single shared INSTANCE.
 */
package unnamed;

public final class ConstantsHolder {

    public static final ConstantsHolder INSTANCE = new ConstantsHolder();

    private ConstantsHolder() {
    }

}
