/*
 * Stand-in for firebase-encoders-proto's AtProtobuf.ProtobufImpl, in Play services' shaded copy:
 * the @FieldNumber value a generated encoder builds for one field.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class FieldNumberImpl implements FieldNumber {
    private final int tag;
    private final NumberEncoding intEncoding;

    public FieldNumberImpl(int tag, NumberEncoding intEncoding) {
        this.tag = tag;
        this.intEncoding = intEncoding;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public NumberEncoding intEncoding() {
        return intEncoding;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return FieldNumber.class;
    }
}
