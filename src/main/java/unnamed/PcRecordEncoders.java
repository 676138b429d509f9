/*
 * Singleton ValueEncoder whose static initializer creates field descriptors carrying FieldTag
 * annotations numbered 1 to 5, all with default encoding. Its encode method never writes anything.
 */
package unnamed;

public final class PcRecordEncoders implements ValueEncoder {
    public static final PcRecordEncoders INSTANCE = new PcRecordEncoders();

    static {
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(3, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(4, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(5, TagEncoding.DEFAULT)));
    }

    /**
     * Always throws the exception that CommonUtils.encodeError builds for the given value; the
     * second argument is ignored.
     */
    @Override // unnamed.ValueEncoder
    public final void encode(Object obj, Object obj2) {
        throw CommonUtils.encodeError(obj);
    }
}
