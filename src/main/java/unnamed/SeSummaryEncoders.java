/*
 * Singleton ValueEncoder whose class loading creates FieldNumber-annotated descriptors 1, 2 and 3
 * with default number encoding; encode never writes and always throws what CommonUtils.encodeError
 * returns for its first argument.
 */
package unnamed;

public final class SeSummaryEncoders implements ValueEncoder {
    public static final SeSummaryEncoders INSTANCE = new SeSummaryEncoders();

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
