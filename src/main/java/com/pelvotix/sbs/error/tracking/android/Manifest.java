/*
 * Empty final class in this package, with no fields or methods.
 */
package com.pelvotix.sbs.error.tracking.android;

public final class Manifest {
}
