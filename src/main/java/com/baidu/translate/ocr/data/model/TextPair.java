/*
 * Plain holder for recognised source text, its translation and position.
 */
package com.baidu.translate.ocr.data.model;

/**
 * 一组识别原文与译文，rect为原文在图片中的位置
 */
public class TextPair {

    public String src;
    public String dst;
    public String rect;

}
