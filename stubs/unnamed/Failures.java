/*
 * Stand-in for the throw helper R8 outlined from the shaded protobuf-javalite copy: reading past
 * the end of an iterator.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class Failures {
    private Failures() {
    }

    public static void noSuchElement() {
        throw new NoSuchElementException();
    }
}
