/*
 * Holds three values of independent types in final fields; create lets the compiler infer the type
 * arguments instead of spelling them out with new Triple<>.
 */
package com.quavivia.unilever.util;

/**
 * Three values kept together.
 */
public class Triple<A, B, C> {

    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> create(A a, B b, C c) {
        return new Triple<>(a, b, c);
    }

    @Override
    public String toString() {
        return "Triple{" + first + ", " + second + ", " + third + "}";
    }
}
