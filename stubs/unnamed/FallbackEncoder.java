/*
 * Stand-in for the firebase-encoders DEFAULT_FALLBACK_ENCODER lambdas that R8 merged and told apart
 * by an int: used for a class with no encoder, it refuses the value.
 */
package unnamed;

public final class FallbackEncoder implements ValueEncoder {
    public final int kind;

    public FallbackEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public void encode(Object value, Object context) {
        throw CommonUtils.encodeError(value);
    }
}
