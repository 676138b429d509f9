/*
 * Stand-in for firebase-encoders-proto's AtProtobuf.ProtobufImpl, in an obfuscated shaded copy: the
 * @se1 value a generated encoder builds for one field.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class ae1 implements se1 {
    private final int tag;
    private final pe1 intEncoding;

    public ae1(int tag, pe1 intEncoding) {
        this.tag = tag;
        this.intEncoding = intEncoding;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public pe1 intEncoding() {
        return intEncoding;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return se1.class;
    }
}
