/*
 * Stand-in for the Android Support Library's ArraySet, which no registry reachable here serves:
 * a set from java.util under the name that the app uses.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the library's ArraySet, which orders by hash.
 */
public final class ArraySet<E> extends LinkedHashSet<E> {
}
