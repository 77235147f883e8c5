/*
 * The mode a CodecEntry carries; DEFAULT is its only constant.
 */
package unnamed;

public enum CodecMode {
    DEFAULT
}
