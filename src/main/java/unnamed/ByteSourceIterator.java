/*
 * Iterates a ByteSource one byte at a time, reading the size once at construction so later size
 * changes are not seen.
 */
package unnamed;

public final class ByteSourceIterator extends ByteIteratorBase {
    public final ByteSource source;
    public int position;
    public final int size;

    public ByteSourceIterator(ByteSource source) {
        super(2);
        this.source = source;
        this.position = 0;
        this.size = source.size();
    }

    @Override // unnamed.ByteIteratorBase
    public byte nextByte() {
        int i = this.position;
        // Past the end it calls Failures.noSuchElement(); the 0 is returned only if that call
        // returns.
        if (i >= this.size) {
            Failures.noSuchElement();
            return 0;
        }
        this.position = i + 1;
        return this.source.byteAt(i);
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
        return this.position < this.size;
    }
}
