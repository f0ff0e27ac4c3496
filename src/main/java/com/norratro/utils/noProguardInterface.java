package com.norratro.utils;

/**
 * Marker for classes whose names and members must survive obfuscation (JavaScript bridges and
 * classes looked up by name).
 */
public interface noProguardInterface {
}
