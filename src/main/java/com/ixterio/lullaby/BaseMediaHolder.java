/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.ixterio.lullaby;

public abstract class BaseMediaHolder {
}
