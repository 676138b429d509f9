/*
 * Client side of a bound service, as BoundServiceConnection presents itself. The original's
 * members are not known and none are used, so it is a marker.
 */
package unnamed;

public interface ServiceClient {
}
