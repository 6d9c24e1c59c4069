/*
 * Stand-in for the outside easing library that the code names under several packages (and as the
 * obfuscated com.b.a.a_2): the easing curves that it uses.
 */
package com.easing.interpolators;

public enum EaseType {
    LINEAR, QUAD_IN, QUAD_OUT, QUAD_IN_OUT, CUBIC_IN, CUBIC_OUT, CUBIC_IN_OUT, BACK_IN_OUT, ELASTIC_OUT
}
