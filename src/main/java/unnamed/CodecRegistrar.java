/*
 * Holds one shared instance whose class setup hands seven FieldTag descriptors to
 * FieldDescriptors.create, and whose encode method never returns normally.
 */
package unnamed;

public final class CodecRegistrar implements ValueEncoder {
    public static final CodecRegistrar INSTANCE = new CodecRegistrar();

    static {
        // Each line pairs FieldTag.class with a FieldTagImpl built from the next number, 1 through
        // 7, and TagEncoding.DEFAULT; what FieldDescriptors.create returns is not kept.
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(3, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(4, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(5, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(6, TagEncoding.DEFAULT)));
        FieldDescriptors.create(FieldDescriptors.annotation(FieldTag.class, new FieldTagImpl(7, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // Always throws the value CommonUtils.encodeError builds from obj.
        throw CommonUtils.encodeError(obj);
    }
}
