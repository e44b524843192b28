/*
 * Stand-in for the Android Support Library's ArraySet, which no registry here serves: a set with
 * the same behaviour, handed on to java.util.HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * Is a HashSet here, unlike the library's ArraySet.
 */
public final class ArraySet<E> extends HashSet<E> {
}
