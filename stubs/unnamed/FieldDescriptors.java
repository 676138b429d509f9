/*
 * Stand-in for firebase-encoders' FieldDescriptor and its builder: a field described by annotation
 * properties (withProperty), such as its protobuf tag.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptors {
    public final Map<Class<?>, Annotation> properties;

    private FieldDescriptors(Map<Class<?>, Annotation> properties) {
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    public static FieldDescriptors create(Map<Class<?>, Annotation> properties) {
        return new FieldDescriptors(properties);
    }

    public static Map<Class<?>, Annotation> annotation(Class<? extends Annotation> type, Annotation value) {
        return Collections.singletonMap(type, value);
    }
}
