package com.sohu.newsclientyouthdigest.pics;

/**
 * SDK 1.6 及以下使用的图片触控监听器：与 SimpleImageZoomListener 相同
 */
public class SimpleImageListener16 extends SimpleImageZoomListener {
}
