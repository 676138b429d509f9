/*
 * Stand-in for mobile_scanner's DetectionSpeed. Only NO_DUPLICATES (report a set of codes once
 * until it changes) is used here; the plug-in also has NORMAL and UNRESTRICTED.
 */
package unnamed;

public enum DetectionMode {
    NO_DUPLICATES
}
