/*
 * The configuration an Engine runs with, paired with it in a ServiceHolder. Only used as a type;
 * its members are not known.
 */
package unnamed;

public class EngineConfig {
}
