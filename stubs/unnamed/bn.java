/*
 * Stand-in for helpers R8 outlined from an obfuscated firebase-encoders copy: q is a field
 * descriptor's annotation property, e the error an encoder that cannot write a value throws.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.Map;

public final class bn {
    private bn() {
    }

    public static Map<Class<?>, Annotation> q(Class<? extends Annotation> type, Annotation value) {
        return FieldDescriptors.annotation(type, value);
    }

    public static RuntimeException e(Object value) {
        return CommonUtils.encodeError(value);
    }
}
