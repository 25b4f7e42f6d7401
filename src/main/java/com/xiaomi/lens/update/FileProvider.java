/*
 * Subclasses the support library FileProvider without adding any behaviour.
 */
package com.xiaomi.lens.update;

public class FileProvider extends android.support.v4.content.FileProvider {
}
