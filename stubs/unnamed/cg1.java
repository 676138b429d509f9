/*
 * Stand-in for FieldDescriptor's builder in an obfuscated firebase-encoders copy: i builds the
 * descriptor from its properties.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.Map;

public final class cg1 {
    private cg1() {
    }

    public static FieldDescriptors i(Map<Class<?>, Annotation> properties) {
        return FieldDescriptors.create(properties);
    }
}
