// Stand-in for the shopping SDK's settings (com.alibaba.imagesearch.PailitaoSettings).
package com.alibaba.imagesearch;

public class PailitaoSettings {
    public int openType;
    public String vendorId;
    public String brand;
    public boolean logEnabled;
}
