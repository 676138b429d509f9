/*
 * Stand-in for firebase-encoders-proto's @Protobuf annotation, in an obfuscated shaded copy: a
 * field's tag and how its integers are written.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface se1 {
    int tag();

    pe1 intEncoding() default pe1.DEFAULT;
}
