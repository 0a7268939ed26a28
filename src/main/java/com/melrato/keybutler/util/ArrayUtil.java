/*
 * Concatenates two arrays into a new array, copying data1 first and data2 after it. The new
 * array's element type is taken from data1's runtime component type.
 */
package com.melrato.keybutler.util;

import java.lang.reflect.Array;

public class ArrayUtil {
    public static <T> T[] combine(T[] data1, T[] data2) {
        int
                lengthData1 = data1.length,
                lengthData2 = data2.length;

        T[] newT =
                (T[]) Array.newInstance(
                        data1.getClass().getComponentType(), lengthData1 + lengthData2
                );

        System.arraycopy(data1, 0, newT, 0, lengthData1);
        // Lengths 2 and 3 give a length-5 array with data2 at indexes 2 to 4.
        System.arraycopy(data2, 0, newT, lengthData1, lengthData2);
        return newT;
    }
}
