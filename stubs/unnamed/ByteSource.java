/*
 * Stand-in for protobuf-javalite's ByteString: an immutable run of bytes read by index
 * (size and internalByteAt there).
 */
package unnamed;

public final class ByteSource {
    private final byte[] bytes;

    public ByteSource(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public int size() {
        return bytes.length;
    }

    public byte byteAt(int index) {
        return bytes[index];
    }
}
