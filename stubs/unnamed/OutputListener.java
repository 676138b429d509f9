/*
 * Stand-in for camera-pipe's OutputDistributor.OutputListener: told of a started output's result.
 */
package unnamed;

public interface OutputListener {
    void onOutput(Object output);
}
