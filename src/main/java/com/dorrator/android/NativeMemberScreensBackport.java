/*
 * Declares a public final class with no members or behavior.
 */
package com.dorrator.android;

public final class NativeMemberScreensBackport {
}
