/*
 * Maps classes to ValueEncoder instances, keeping a second map of per-class overrides that
 * registration clears. Both constructor branches build the same two empty maps, and
 * registerEncoder behaves identically in every mode.
 */
package unnamed;

import java.util.HashMap;

public final class EncoderRegistry implements EncoderRegistrar {
    public static final FallbackEncoder DEFAULT_FALLBACK_ENCODER = new FallbackEncoder(4);
    public final int mode;
    public final HashMap encoders;
    public final HashMap overrides;

    public EncoderRegistry(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                this.encoders = new HashMap();
                this.overrides = new HashMap();
                return;
            default:
                this.encoders = new HashMap();
                this.overrides = new HashMap();
                return;
        }
    }

    /**
     * Replaces any encoder for the class and drops its override entry, so the newest registration
     * wins; returns this so calls chain.
     */
    @Override
    public final EncoderRegistrar registerEncoder(Class cls, ValueEncoder encoder) {
        switch (this.mode) {
            case 0:
                this.encoders.put(cls, encoder);
                this.overrides.remove(cls);
                return this;
            default:
                this.encoders.put(cls, encoder);
                this.overrides.remove(cls);
                return this;
        }
    }
}
