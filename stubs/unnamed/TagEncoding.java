/*
 * Stand-in for firebase-encoders-proto's Protobuf.IntEncoding, in ML Kit's shaded copy (only
 * DEFAULT, varint, is used here).
 */
package unnamed;

public enum TagEncoding {
    DEFAULT
}
