/*
 * Gives Velocity templates comparison and boolean operators as method calls. Comparisons use
 * compareTo, so equals tests ordering equality rather than Object.equals, and a null lhs throws
 * NullPointerException. and and or receive already evaluated arguments, so both sides are always
 * computed.
 */
package com.fentatix.integration.client.customstep.velocity;

public class LogicTool {

    public boolean equals(Comparable lhs, Comparable rhs) {
        return lhs.compareTo(rhs) == 0;
    }

    public boolean lessThan(Comparable lhs, Comparable rhs) {
        return lhs.compareTo(rhs) < 0;
    }

    public boolean lessThanOrEqual(Comparable lhs, Comparable rhs) {
        return lhs.compareTo(rhs) <= 0;
    }

    public boolean greaterThan(Comparable lhs, Comparable rhs) {
        return lhs.compareTo(rhs) > 0;
    }

    public boolean greaterThanOrEqual(Comparable lhs, Comparable rhs) {
        return lhs.compareTo(rhs) >= 0;
    }

    public boolean and(boolean lhs, boolean rhs) {
        return lhs && rhs;
    }

    public boolean or(boolean lhs, boolean rhs) {
        return lhs || rhs;
    }

    public boolean not(boolean bool) {
        return !bool;
    }

}
