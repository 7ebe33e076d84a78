/*
 * A single-value enum: the screens' audio is always played as a stream.
 */
package com.miritix.sfisoncwane;

/** How the screens' audio is played. */
public enum PlayerType {
    STREAM
}
