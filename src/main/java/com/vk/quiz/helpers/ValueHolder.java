/*
 * Holds one mutable static int, starting at 0, that any code in the process can read or change.
 */
package com.vk.quiz.helpers;

public class ValueHolder {
    public static int value = 0;
}
