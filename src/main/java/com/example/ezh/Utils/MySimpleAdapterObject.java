package com.example.ezh.Utils;

/**
 * 单个对象的绑定（图片等），同 SimpleAdapterUtil
 */
public class MySimpleAdapterObject extends SimpleAdapterUtil {
}
