/*
 * Holds one parsed call from JavaScript: target object, method, parameters, request id.
 */
package com.alibaba.imagesearch.jsbridge;

public class JSBridgeProtocol {
    public String objName;
    public String methodName;
    public String param;
    public int requestId;
}
