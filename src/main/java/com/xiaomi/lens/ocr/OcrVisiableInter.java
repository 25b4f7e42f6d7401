/*
 * Declares an empty public class with no fields or methods.
 */
package com.xiaomi.lens.ocr;

public class OcrVisiableInter {
}
