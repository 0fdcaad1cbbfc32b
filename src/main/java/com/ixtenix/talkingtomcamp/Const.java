/*
 * Compile-time flags; javac inlines them, so callers must be recompiled when they change.
 */
package com.ixtenix.talkingtomcamp;

public class Const {
	public final static boolean ADS = true;
	public static final boolean DEVEL = false;
}
