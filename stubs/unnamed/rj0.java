/*
 * Stand-in for firebase-encoders' ObjectEncoder, in an obfuscated shaded copy.
 */
package unnamed;

public interface rj0 {
    void encode(Object value, Object context);
}
