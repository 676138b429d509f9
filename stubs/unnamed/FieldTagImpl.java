/*
 * Stand-in for firebase-encoders-proto's AtProtobuf.ProtobufImpl, in ML Kit's shaded copy: the
 * @FieldTag value a generated encoder builds for one field.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class FieldTagImpl implements FieldTag {
    private final int tag;
    private final TagEncoding intEncoding;

    public FieldTagImpl(int tag, TagEncoding intEncoding) {
        this.tag = tag;
        this.intEncoding = intEncoding;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public TagEncoding intEncoding() {
        return intEncoding;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return FieldTag.class;
    }
}
