/*
 * Splits a list into consecutive chunks of at most a given size, each built as a new instance of a
 * chosen List class. partition copies the list to an array, cuts it with subArray and copyRange,
 * and wraps each slice with toListOfType. The two-argument form yields ArrayList chunks.
 */
package com.dorrevo.bikerace.text;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionUtils {

    public static final <T> List<List<T>> partition(List<T> lst, int size, Class<? extends List> type)
    {
        if (size <= 0) {
            throw new IllegalArgumentException("maxListSize must be greater than zero");
        }

        T[] originalArray = (T[]) lst.toArray();

        // Rounding up gives a short tail its own chunk. For example, 7 elements with size 3 give
        // ceil(2.33) = 3 chunks, and the last one covers only index 6. An empty list gives no
        // chunks.
        int partitionCount = (int) Math.ceil(originalArray.length / (double)size);

        List<List<T>> partitions = new ArrayList<>(partitionCount);

        for (int i = 0; i < partitionCount; i++)
        {
            int from = i * size;
            int to = Math.min(from + size, originalArray.length);
            partitions.add(toListOfType(subArray(originalArray, from, to), type));
        }

        return partitions;
    }

    public static final <T> List<List<T>> partition(List<T> lst, int size)
    {
        return partition(lst, size, ArrayList.class);
    }

    /**
     * Falls back to the fixed-size Arrays.asList view if type cannot be instantiated through its
     * no-argument constructor.
     */
    private static <T> List<T> toListOfType(T[] array, Class<? extends List> type)
    {
        List<T> list = Arrays.asList(array);
        List<T> out = list;

        try {
            out = type.newInstance();
            out.addAll(list);
        } catch (InstantiationException e) {

        } catch (IllegalAccessException e) {

        }

        return out;
    }
    public static <T> T[] subArray(T[] array, int from, int to) {
        return copyRange(array, from, to, (Class<? extends T[]>)array.getClass());
    }

    /**
     * A to before from throws. A to past the end leaves trailing nulls: length 5, from 3, to 6
     * copies 2 elements into 3 slots.
     */
    public static <T, U> T[] copyRange(U[] original, int from, int to, Class<? extends T[]> newType) {
        int newLength = to - from;
        if (newLength < 0) {
            throw new IllegalArgumentException(from + " > " + to);
        }
        T[] copy = ((Object)newType == (Object)Object[].class)
                ? (T[]) new Object[newLength]
                : (T[]) Array.newInstance(newType.getComponentType(), newLength);
        System.arraycopy(original, from, copy, 0,
                Math.min(original.length - from, newLength));
        return copy;
    }
}
