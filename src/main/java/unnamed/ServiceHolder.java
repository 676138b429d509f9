/*
 * Pairs an Engine with its EngineConfig and serves a ServiceState from a LazyValue whose
 * TaggedLambda initializer captures this holder; getState casts that value to ServiceState.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ServiceHolder {
    public final EngineConfig config;
    public final Lazy currentState$delegate;
    public final Engine engine;

    public ServiceHolder(Engine engine, EngineConfig config) {
        this.engine = engine;
        this.config = config;
        this.currentState$delegate = LazyKt.lazy(new TaggedLambda(4, this));
    }

    public final ServiceState getState() {
        return (ServiceState) this.currentState$delegate.getValue();
    }
}
