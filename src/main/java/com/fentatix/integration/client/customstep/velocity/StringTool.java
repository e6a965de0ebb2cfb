/*
 * Exposes string operations to Velocity templates on any object by first calling toString on each
 * argument, so numbers or dates can be padded or cut like text; a null object argument throws
 * NullPointerException. Padding, substring and contains go through Commons Lang StringUtils, the
 * rest straight through String.
 */
package com.fentatix.integration.client.customstep.velocity;

import org.apache.commons.lang.StringUtils;

// Provides String utilities to Velocity templates.
// Makes use of Apache Commons Lang utility methods where possible.
public class StringTool {

    /**
     * Pads on the right up to size, e.g. rightPad(7, 3, "*") gives "7**"; a value already size
     * long or longer comes back unchanged.
     */
    public String rightPad(Object obj, int size, String padString) {
        return StringUtils.rightPad(obj.toString(), size, padString);
    }

    public String rightPad(Object obj, int size) {
        return StringUtils.rightPad(obj.toString(), size);
    }

    /**
     * Pads on the left, e.g. leftPad(42, 5, "0") gives "00042".
     */
    public String leftPad(Object obj, int size, String padString) {
        return StringUtils.leftPad(obj.toString(), size, padString);
    }

    public String leftPad(Object obj, int size) {
        return StringUtils.leftPad(obj.toString(), size);
    }

    public int length(Object obj) {
        return obj.toString().length();
    }

    /**
     * StringUtils clamps indices and counts negative ones from the end, e.g. substring("abcdef",
     * -3, 6) gives "def".
     */
    public String substring(Object obj, int beginIndex, int endIndex) {
        return StringUtils.substring(obj.toString(), beginIndex, endIndex);
    }

    public String substringAfter(Object obj, String separator) {
        return StringUtils.substringAfter(obj.toString(), separator);
    }

    public String substringAfterLast(Object obj, String separator) {
        return StringUtils.substringAfterLast(obj.toString(), separator);
    }

    public String substringBefore(Object obj, String separator) {
        return StringUtils.substringBefore(obj.toString(), separator);
    }

    public String substringBeforeLast(Object obj, String separator) {
        return StringUtils.substringBeforeLast(obj.toString(), separator);
    }

    public String toUpperCase(Object obj) {
        return obj.toString().toUpperCase();
    }

    public String toLowerCase(Object obj) {
        return obj.toString().toLowerCase();
    }

    public String concat(Object obj1, Object obj2) {
        return obj1.toString().concat(obj2.toString());
    }

    public boolean contains(Object obj1, Object obj2) {
        return StringUtils.contains(obj1.toString(), obj2.toString());
    }

    public boolean startsWith(Object obj1, Object obj2) {
        return obj1.toString().startsWith(obj2.toString());
    }

    public boolean endsWith(Object obj1, Object obj2) {
        return obj1.toString().endsWith(obj2.toString());
    }

    /**
     * String.matches must match the whole text, so matches("abc", "b") is false while
     * matches("abc", ".*b.*") is true.
     */
    public boolean matches(Object obj1, Object obj2) {
        return obj1.toString().matches(obj2.toString());
    }

}
