/*
 * Finds the public method of a class whose parameters best fit a given name and list of argument
 * classes. Each overload with the same parameter count gets a score for how far its arguments must
 * be widened, boxed or moved up the class hierarchy, and the lowest score wins. getMatchingMethod
 * looks in a shared concurrent cache first and calls findBestMatch only on a miss. findBestMatch
 * groups each class's public methods by name once, then scores the overloads through
 * calculateMatchScore and getDistance. Misses are cached as well, through a sentinel.
 */
package com.af.v4.system.common.expression.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MethodSignatureMatcher {

    // Sentinel value to cache "not found" results
    private static final Method NOT_FOUND;

    static {
        try {
            // A miss is stored as this private no-op method because ConcurrentHashMap rejects null
            // values. getMethods returns only public methods, so the sentinel can never be
            // returned as a real match.
            NOT_FOUND = MethodSignatureMatcher.class.getDeclaredMethod("sentinel");
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void sentinel() {
    }

    // Fast Cache using Custom Key
    private static final Map<MethodKey, Method> CACHE = new ConcurrentHashMap<>(256);

    // Pre-grouped metadata: Class -> MethodName -> List<Method>
    // Reduces search space to just the overloads of one name
    private static final Map<Class<?>, Map<String, List<Method>>> CLASS_METHODS_GROUPED = new ConcurrentHashMap<>(128);

    // Fast Primitive Maps (Using IdentityHashMap as primitives are singletons)
    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER = new IdentityHashMap<>(9);
    /**
     * Only primitive-to-primitive widening is listed. Boolean has no entry, so getOrDefault gives
     * an empty set and boolean never matches another primitive.
     */
    private static final Map<Class<?>, Set<Class<?>>> WIDENING_RULES = new HashMap<>();

    static {
        // Initialize Primitives
        PRIMITIVE_TO_WRAPPER.put(boolean.class, Boolean.class);
        PRIMITIVE_TO_WRAPPER.put(byte.class, Byte.class);
        PRIMITIVE_TO_WRAPPER.put(char.class, Character.class);
        PRIMITIVE_TO_WRAPPER.put(double.class, Double.class);
        PRIMITIVE_TO_WRAPPER.put(float.class, Float.class);
        PRIMITIVE_TO_WRAPPER.put(int.class, Integer.class);
        PRIMITIVE_TO_WRAPPER.put(long.class, Long.class);
        PRIMITIVE_TO_WRAPPER.put(short.class, Short.class);
        PRIMITIVE_TO_WRAPPER.put(void.class, Void.class);

        // JLS Widening Rules
        WIDENING_RULES.put(byte.class, Set.of(short.class, int.class, long.class, float.class, double.class));
        WIDENING_RULES.put(short.class, Set.of(int.class, long.class, float.class, double.class));
        WIDENING_RULES.put(char.class, Set.of(int.class, long.class, float.class, double.class));
        WIDENING_RULES.put(int.class, Set.of(long.class, float.class, double.class));
        WIDENING_RULES.put(long.class, Set.of(float.class, double.class));
        WIDENING_RULES.put(float.class, Set.of(double.class));
    }

    public static Method getMatchingMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes) {
        // A null array counts as a call with no arguments, so only zero-parameter overloads can
        // match.
        if (paramTypes == null) paramTypes = new Class[0];

        // Value-based key of class, name and parameter types
        MethodKey key = new MethodKey(clazz, methodName, paramTypes);

        Method cached = CACHE.get(key);
        if (cached != null) {
            // Turns the cached sentinel back into null for the caller.
            return cached == NOT_FOUND ? null : cached;
        }

        Method bestMatch = findBestMatch(key);
        // Misses are cached too, so a repeated failed lookup skips the scan.
        CACHE.put(key, (bestMatch == null) ? NOT_FOUND : bestMatch);
        return bestMatch;
    }

    private static Method findBestMatch(MethodKey key) {
        // Get grouped methods for this class
        Map<String, List<Method>> nameMap = CLASS_METHODS_GROUPED.computeIfAbsent(key.clazz, c -> {
            Map<String, List<Method>> map = new HashMap<>();
            for (Method m : c.getMethods()) {
                // Skipping bridge and synthetic methods keeps a generic override from appearing a
                // second time with erased parameter types.
                if (m.isBridge() || m.isSynthetic()) continue;
                map.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
            }
            return map;
        });

        // Get only candidate overloads by name
        List<Method> candidates = nameMap.get(key.name);
        if (candidates == null) return null;

        Method bestMatch = null;
        int minScore = Integer.MAX_VALUE;

        for (Method method : candidates) {
            // The parameter count must match exactly. A varargs method therefore matches only when
            // the caller passes the array type in that position.
            if (method.getParameterCount() != key.types.length) continue;

            int currentScore = calculateMatchScore(key.types, method.getParameterTypes());
            if (currentScore < minScore) {
                minScore = currentScore;
                bestMatch = method;
                // A score of zero means every argument matched exactly, so no later overload can
                // beat it. The comparison is strict, so on a tie the first candidate in getMethods
                // order is kept.
                if (minScore == 0) break;
            }
        }
        return bestMatch;
    }

    private static int calculateMatchScore(Class<?>[] srcTypes, Class<?>[] targetTypes) {
        int totalScore = 0;
        for (int i = 0; i < srcTypes.length; i++) {
            Class<?> src = srcTypes[i];
            Class<?> target = targetTypes[i];

            if (src == null) {
                // A null entry fits any reference parameter at a fixed cost of 2, but it can never
                // fill a primitive parameter.
                if (target.isPrimitive()) return Integer.MAX_VALUE; // Incompatible
                totalScore += 2; // Cost for null matching
                continue;
            }

            if (src == target) continue;

            // Primitive Handling (using fast Map lookups)
            if (target.isPrimitive() && src.isPrimitive()) {
                // For example, int to long costs 1, while long to int returns MAX_VALUE and rules
                // the overload out. Returning early also keeps the sum from overflowing.
                if (WIDENING_RULES.getOrDefault(src, Collections.emptySet()).contains(target)) {
                    totalScore += 1;
                } else {
                    return Integer.MAX_VALUE;
                }
            } else {
                // Wrapper/Object Handling
                Class<?> wrappedSrc = src.isPrimitive() ? PRIMITIVE_TO_WRAPPER.get(src) : src;
                Class<?> wrappedTarget = target.isPrimitive() ? PRIMITIVE_TO_WRAPPER.get(target) : target;

                if (wrappedTarget.isAssignableFrom(wrappedSrc)) {
                    totalScore += getDistance(wrappedSrc, wrappedTarget);
                } else {
                    return Integer.MAX_VALUE;
                }
            }
        }
        return totalScore;
    }

    private static int getDistance(Class<?> src, Class<?> target) {
        if (src == target) return 0;
        // The superclass walk never reaches an interface, so any interface target costs a flat 2.
        // For example, String to Comparable costs 2, while String to Object costs 1.
        if (target.isInterface()) return 2;
        int distance = 0;
        Class<?> curr = src;
        // Counts superclass hops; the caller has already checked assignability. For example,
        // Integer to Number is 1.
        while (curr != null && curr != target) {
            curr = curr.getSuperclass();
            distance++;
        }
        return distance;
    }

    /**
     * Cache key of class, method name and parameter types with a precomputed hash.
     */
    static final class MethodKey {
        final Class<?> clazz;
        final String name;
        final Class<?>[] types;
        private final int hash;

        MethodKey(Class<?> clazz, String name, Class<?>[] types) {
            this.clazz = clazz;
            this.name = name;
            this.types = types;
            int h = clazz.hashCode();
            h = 31 * h + name.hashCode();
            h = 31 * h + Arrays.hashCode(types);
            // The hash is computed once per key. Classes are compared by identity and the type
            // arrays element by element, so two separately built arrays holding the same classes
            // hit the same cache entry.
            this.hash = h;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MethodKey that)) return false;
            return clazz == that.clazz &&
                    name.equals(that.name) &&
                    Arrays.equals(types, that.types);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
