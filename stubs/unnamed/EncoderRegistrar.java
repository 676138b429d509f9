/*
 * Stand-in for firebase-encoders' EncoderConfig: a builder that takes one encoder per class.
 */
package unnamed;

public interface EncoderRegistrar {
    EncoderRegistrar registerEncoder(Class cls, ValueEncoder encoder);
}
