/*
 * Declares a class that has no fields, methods or behaviour of its own.
 */
package com.xiaomi.lens.utils;

public class NULL {
}
