/*
 * A checked exception with no state beyond what Exception provides.
 */
package com.vk.quiz.helpers;

public class CustomLongpollException extends Exception {
}
