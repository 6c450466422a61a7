/*
 * Stand-in for the maker's link protocol library (not served by any registry): how much motion
 * the mirrored screen carries; the core scales its bit rate by the ordinal.
 */
package lib.usblink.core.protocol.session.channel;

public enum MotionLevel {
    LOW_MOTION,
    MEDIUM_MOTION,
    HIGH_MOTION
}
