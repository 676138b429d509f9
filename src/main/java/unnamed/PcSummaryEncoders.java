/*
 * Singleton ValueEncoder that builds FieldTag descriptors numbered 1 to 3 with default encoding at
 * class load; encode always throws the error CommonUtils.encodeError builds for its first
 * argument.
 */
package unnamed;

public final class PcSummaryEncoders implements ValueEncoder {
    public static final PcSummaryEncoders INSTANCE = new PcSummaryEncoders();

    static {
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(3, TagEncoding.DEFAULT)));
    }

    @Override // unnamed.ValueEncoder
    public final void encode(Object obj, Object obj2) {
        throw CommonUtils.encodeError(obj);
    }
}
