/*
 * Stand-in for helpers R8 outlined from the shaded firebase-encoders copies: the descriptor
 * property of a generated encoder, and the error an encoder that cannot write a value throws.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.Map;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static Map<Class<?>, Annotation> annotation(Class<? extends Annotation> type, Annotation value) {
        return FieldDescriptors.annotation(type, value);
    }

    public static RuntimeException encodeError(Object value) {
        String type = value == null ? "null" : value.getClass().getName();
        return new IllegalArgumentException("Couldn't find encoder for type " + type);
    }
}
