/*
 * Stand-in for protobuf-javalite's ByteString.AbstractByteIterator (package-private there), which
 * R8 merged with other iterators and told apart by an int. Subclasses give nextByte and hasNext.
 */
package unnamed;

import java.util.Iterator;

public abstract class ByteIteratorBase implements Iterator<Byte> {
    public final int kind;

    protected ByteIteratorBase(int kind) {
        this.kind = kind;
    }

    public abstract byte nextByte();

    @Override
    public final Byte next() {
        return nextByte();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
