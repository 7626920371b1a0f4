/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev712252.app778962;

public final class AppConstants {
}
