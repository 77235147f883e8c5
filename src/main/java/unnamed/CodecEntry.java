/*
 * Pairs a numeric id with a CodecMode; Registry bindings hold these entries.
 */
package unnamed;

public final class CodecEntry {

    public final int id;
    public final CodecMode mode;

    public CodecEntry(int id, CodecMode mode) {
        this.id = id;
        this.mode = mode;
    }

}
