/*
 * The state a ServiceHolder serves: the engine it runs and the config it runs with.
 */
package unnamed;

public final class ServiceState {
    public final Engine engine;
    public final EngineConfig config;

    public ServiceState(Engine engine, EngineConfig config) {
        this.engine = engine;
        this.config = config;
    }
}
