/*
 * The engine a ServiceHolder serves state for. Only used as a type; its members are not known.
 */
package unnamed;

public class Engine {
}
