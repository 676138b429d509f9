// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL with one GET (HttpURLConnection) until its end or maxRuntime seconds (20 when
 * not positive). Idle latency is the time to the response headers; download capacity is body bits
 * per second after them; RPM is 60000 / latency. Upload is not measured (0), so serial changes
 * nothing; HTTP/3 is refused. Capacity accuracy: 2 read to the end, 1 cut off after at least one
 * second, else 0. Progress: phase 0 once latency is known, phase 1 about every 500 ms.
 */
public final class NetworkQualityTest {
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    NetworkQualityTest() {
    }

    /** Blocks until the result or an error has been reported; throws for a bad URL or http3. */
    public void start(String configUrl, boolean serial, int maxRuntime, boolean http3,
            NetworkQualityTestHandler handler) throws Exception {
        if (http3) {
            throw new Exception("HTTP/3 is not supported");
        }
        URL url = new URL(configUrl);
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
            throw new Exception("unsupported URL: " + configUrl);
        }
        long limitMs = (maxRuntime > 0 ? maxRuntime : 20) * 1000L;
        long begin = System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        connection = c;
        try {
            if (cancelled) {
                return;
            }
            c.setConnectTimeout((int) Math.min(limitMs, 10_000));
            c.setReadTimeout((int) limitMs);
            c.setUseCaches(false);
            c.setRequestProperty("Accept-Encoding", "identity");
            int code = c.getResponseCode();
            int latency = (int) Math.max(1, (System.nanoTime() - begin) / 1_000_000);
            if (code / 100 != 2) {
                handler.onError("HTTP " + code + " from " + configUrl);
                return;
            }
            NetworkQualityProgress p = new NetworkQualityProgress();
            p.idleLatencyMs = latency;
            p.downloadRPM = 60_000 / latency;
            p.elapsedMs = latency;
            handler.onProgress(p);
            long bodyStart = System.nanoTime();
            long bytes = 0;
            long lastReport = 0;
            boolean complete = false;
            byte[] buf = new byte[65536];
            try (InputStream in = c.getInputStream()) {
                while (true) {
                    long elapsed = (System.nanoTime() - begin) / 1_000_000;
                    if (elapsed >= limitMs) {
                        break;
                    }
                    int n = in.read(buf);
                    if (n < 0) {
                        complete = true;
                        break;
                    }
                    bytes += n;
                    if (elapsed - lastReport >= 500) {
                        lastReport = elapsed;
                        p = new NetworkQualityProgress();
                        p.phase = 1;
                        p.elapsedMs = elapsed;
                        p.idleLatencyMs = latency;
                        p.downloadRPM = 60_000 / latency;
                        p.downloadCapacity = bytes * 8_000 / Math.max(1, (System.nanoTime() - bodyStart) / 1_000_000);
                        handler.onProgress(p);
                    }
                }
            }
            long ms = Math.max(1, (System.nanoTime() - bodyStart) / 1_000_000);
            NetworkQualityResult r = new NetworkQualityResult();
            r.idleLatencyMs = latency;
            r.downloadRPM = 60_000 / latency;
            r.downloadCapacity = bytes * 8_000 / ms;
            r.downloadCapacityAccuracy = complete ? 2 : ms >= 1000 ? 1 : 0;
            handler.onResult(r);
        } catch (IOException e) {
            if (!cancelled) {
                handler.onError("network quality: " + e.getMessage());
            }
        } finally {
            c.disconnect();
        }
    }

    /** Stops a running test; nothing more is reported. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }
}
