/*
 * Checks IPv4 text by its form alone, with no lookup.
 */
package com.lib.commonlib.net;

public class IpUtils {

    /**
     * True for a dotted quad such as 127.0.0.1.
     */
    public static boolean checkIsIpv4(String ip) {
        if (ip == null) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts and fails the
        // empty check; the three-digit limit keeps parseInt from overflowing, and "010" passes.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)
                    || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
