/*
 * Checks how MethodSignatureMatcher chooses an overload from argument classes: exact matches,
 * primitive widening, the nearest superclass, null arguments, and no fitting method at all.
 */
package com.af.v4.system.common.expression.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MethodSignatureMatcherTest {

    /**
     * Integer fits both take overloads, so Sink shows that the Number parameter is preferred over
     * Object.
     */
    public static class Sink {
        public void take(Object value) {
        }

        public void take(Number value) {
        }
    }

    @Test
    void picksTheClosestOverload() {
        // The exact overload wins over widened ones, and the cheapest widening over the others.
        assertArrayEquals(new Class<?>[]{long.class, long.class},
                MethodSignatureMatcher.getMatchingMethod(Math.class, "max", new Class<?>[]{long.class, long.class}).getParameterTypes());
        // int then long fits max(long, long), max(float, float) and max(double, double). The long
        // version needs the smallest widening, and max(int, int) does not fit at all.
        assertArrayEquals(new Class<?>[]{long.class, long.class},
                MethodSignatureMatcher.getMatchingMethod(Math.class, "max", new Class<?>[]{int.class, long.class}).getParameterTypes());
        // A subclass argument picks the nearest superclass parameter.
        assertEquals(Number.class,
                MethodSignatureMatcher.getMatchingMethod(Sink.class, "take", new Class<?>[]{Integer.class}).getParameterTypes()[0]);
        // A null argument never fits a primitive parameter, and no fitting overload gives null.
        assertNull(MethodSignatureMatcher.getMatchingMethod(Math.class, "abs", new Class<?>[]{null}));
        // No max overload takes Strings, so the matcher gives null rather than throwing.
        assertNull(MethodSignatureMatcher.getMatchingMethod(Math.class, "max", new Class<?>[]{String.class, String.class}));
    }
}
