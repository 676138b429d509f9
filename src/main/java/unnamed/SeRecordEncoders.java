/*
 * Singleton ValueEncoder that builds three field descriptors from FieldNumber annotations,
 * numbered 1 to 3 with default number encoding, via CommonUtils.annotation; encode always throws
 * the error CommonUtils.encodeError makes for its first argument.
 */
package unnamed;

public final class SeRecordEncoders implements ValueEncoder {
    public static final SeRecordEncoders INSTANCE = new SeRecordEncoders();

    static {
        FieldDescriptors.create(CommonUtils.annotation(FieldNumber.class, new FieldNumberImpl(1, NumberEncoding.DEFAULT)));
        FieldDescriptors.create(CommonUtils.annotation(FieldNumber.class, new FieldNumberImpl(2, NumberEncoding.DEFAULT)));
        FieldDescriptors.create(CommonUtils.annotation(FieldNumber.class, new FieldNumberImpl(3, NumberEncoding.DEFAULT)));
    }

    @Override // unnamed.ValueEncoder
    public final void encode(Object obj, Object obj2) {
        throw CommonUtils.encodeError(obj);
    }
}
