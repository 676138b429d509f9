// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

public interface NetworkQualityTestHandler {
    void onProgress(NetworkQualityProgress progress);

    void onResult(NetworkQualityResult result);

    void onError(String message);
}
