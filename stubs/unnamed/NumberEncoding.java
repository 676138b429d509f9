/*
 * Stand-in for firebase-encoders-proto's Protobuf.IntEncoding, in Play services' shaded copy (only
 * DEFAULT, varint, is used here).
 */
package unnamed;

public enum NumberEncoding {
    DEFAULT
}
