// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** Progress of a network quality test: phase 0 idle latency, 1 download. */
public final class NetworkQualityProgress {
    int phase;
    long elapsedMs;
    long downloadCapacity;
    long uploadCapacity;
    int downloadRPM;
    int uploadRPM;
    int idleLatencyMs;
    int downloadCapacityAccuracy;
    int uploadCapacityAccuracy;
    int downloadRPMAccuracy;
    int uploadRPMAccuracy;

    /** Bits per second. */
    public long getDownloadCapacity() {
        return downloadCapacity;
    }

    /** Bits per second; 0, the stand-in measures download only. */
    public long getUploadCapacity() {
        return uploadCapacity;
    }

    public int getDownloadRPM() {
        return downloadRPM;
    }

    public int getUploadRPM() {
        return uploadRPM;
    }

    public int getIdleLatencyMs() {
        return idleLatencyMs;
    }

    /** 0 low, 1 medium, 2 high. */
    public int getDownloadCapacityAccuracy() {
        return downloadCapacityAccuracy;
    }

    public int getUploadCapacityAccuracy() {
        return uploadCapacityAccuracy;
    }

    public int getDownloadRPMAccuracy() {
        return downloadRPMAccuracy;
    }

    public int getUploadRPMAccuracy() {
        return uploadRPMAccuracy;
    }

    public int getPhase() {
        return phase;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }
}
