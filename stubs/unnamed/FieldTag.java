/*
 * Stand-in for firebase-encoders-proto's @Protobuf annotation, in ML Kit's shaded copy: a field's
 * tag and how its integers are written.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FieldTag {
    int tag();

    TagEncoding intEncoding() default TagEncoding.DEFAULT;
}
