// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Sends one STUN binding request (RFC 5389) over UDP and reports the mapped address from the
 * XOR-MAPPED-ADDRESS of the answer and the round-trip time. The request is
 * resent after 0.5, 1 and 2 s without an answer. NAT type detection is not supported.
 */
public final class STUNTest {
    private static final int COOKIE = 0x2112A442;
    private volatile boolean cancelled;
    private volatile DatagramSocket socket;

    STUNTest() {
    }

    /** Blocks until the result or an error has been reported; throws for a malformed server. */
    public void start(String server, STUNTestHandler handler) throws Exception {
        String[] hostPort = Libbox.splitHostPort(server, 3478);
        InetAddress address = Libbox.resolveDirect(hostPort[0]);
        int port = Integer.parseInt(hostPort[1]);
        byte[] id = new byte[12];
        new SecureRandom().nextBytes(id);
        ByteBuffer request = ByteBuffer.allocate(20).putShort((short) 1).putShort((short) 0).putInt(COOKIE).put(id);
        STUNTestProgress progress = new STUNTestProgress();
        handler.onProgress(progress);
        try (DatagramSocket ds = new DatagramSocket()) {
            socket = ds;
            if (cancelled) {
                return;
            }
            byte[] buf = new byte[1500];
            for (int wait : new int[] {500, 1000, 2000}) {
                long sent = System.nanoTime();
                ds.send(new DatagramPacket(request.array(), 20, address, port));
                long deadline = sent / 1_000_000 + wait;
                while (true) {
                    long left = deadline - System.nanoTime() / 1_000_000;
                    if (left <= 0) {
                        break;
                    }
                    ds.setSoTimeout((int) left);
                    DatagramPacket answer = new DatagramPacket(buf, buf.length);
                    try {
                        ds.receive(answer);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    ByteBuffer b = ByteBuffer.wrap(buf, 0, answer.getLength());
                    if (answer.getLength() < 20 || b.getInt(4) != COOKIE
                            || !Arrays.equals(Arrays.copyOfRange(buf, 8, 20), id)) {
                        continue;
                    }
                    int latency = (int) ((System.nanoTime() - sent) / 1_000_000);
                    if ((b.getShort(0) & 0xffff) != 0x0101) {
                        handler.onError("STUN: error response from " + server);
                        return;
                    }
                    String mapped = mapped(b, id);
                    if (mapped == null) {
                        handler.onError("STUN: no mapped address in the answer from " + server);
                        return;
                    }
                    progress = new STUNTestProgress();
                    progress.phase = 1;
                    progress.externalAddr = mapped;
                    progress.latencyMs = latency;
                    handler.onProgress(progress);
                    STUNTestResult result = new STUNTestResult();
                    result.externalAddr = mapped;
                    result.latencyMs = latency;
                    handler.onResult(result);
                    return;
                }
            }
            handler.onError("STUN: no answer from " + server);
        } catch (IOException e) {
            if (!cancelled) {
                handler.onError("STUN: " + e.getMessage());
            }
        } finally {
            socket = null;
        }
    }

    private static String mapped(ByteBuffer b, byte[] id) throws IOException {
        int end = Math.min(b.limit(), 20 + (b.getShort(2) & 0xffff));
        for (int at = 20; at + 4 <= end; ) {
            int type = b.getShort(at) & 0xffff;
            int length = b.getShort(at + 2) & 0xffff;
            int value = at + 4;
            if (type == 0x0020 && length >= 8 && value + length <= end) {
                int port = (b.getShort(value + 2) & 0xffff) ^ 0x2112;
                byte[] raw = new byte[b.get(value + 1) == 2 ? 16 : 4];
                byte[] mask = ByteBuffer.allocate(16).putInt(COOKIE).put(id).array();
                for (int i = 0; i < raw.length && value + 4 + i < end; i++) {
                    raw[i] = (byte) (b.get(value + 4 + i) ^ mask[i]);
                }
                return Libbox.joinHostPort(InetAddress.getByAddress(raw).getHostAddress(), port);
            }
            at = value + (length + 3) / 4 * 4;
        }
        return null;
    }

    /** Stops a running test; nothing more is reported. */
    public void cancel() {
        cancelled = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}
