/*
 * A one-method contract that encodes an input, given a second object.
 */
package unnamed;

public interface Encoder {

    void encode(Object input, Object nonNull);

}
