/*
 * Holds one scale mark: a comparable value, a side parsed from a text tag, a display label and a
 * relative value that callers set later. Divisions are ordered by their values, so a collection of
 * them can be searched for its smallest and largest.
 */
package com.eltenex.finder500.base;

import java.util.Locale;

public class Division<T extends Comparable> implements Comparable<Division> {

    public enum DivPosition {
        LEFT, RIGHT, NONE
    }

    private T value;
    DivPosition position;
    private String label;
    private float relativeValue;

    public Division(T _value, String _pos) {
        value = _value;
        // Matching ignores case and surrounding spaces, and any tag other than left or right gives
        // NONE. A null tag throws.
        switch (_pos.toUpperCase(Locale.ROOT).trim()) {
            case "LEFT":
                position = DivPosition.LEFT;
                break;
            case "RIGHT":
                position = DivPosition.RIGHT;
                break;
            default:
                position = DivPosition.NONE;
                break;
        }
        // The value's text must parse as a float, or this throws; for example, 12.6 becomes the
        // label 13.
        label = String.format(Locale.US,"%.0f", Float.parseFloat(_value.toString()));
        relativeValue = 0f;
    }

    public T getValue() {
        return value;
    }


    public DivPosition getPosition() {
        return position;
    }

    public float getRelativeValue() {
        return relativeValue;
    }

    public void setRelativeValue(float relativeValue) {
        this.relativeValue = relativeValue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int compareTo(Division other) {
        return this.value.compareTo(other.getValue());
    }
}
