/*
 * Stand-in for firebase-encoders-proto's Protobuf.IntEncoding, in an obfuscated shaded copy (only
 * DEFAULT, varint, is used here).
 */
package unnamed;

public enum pe1 {
    DEFAULT
}
