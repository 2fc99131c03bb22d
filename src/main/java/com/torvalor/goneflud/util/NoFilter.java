package com.torvalor.goneflud.util;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The filter that leaves the picture as it is: the base filter's pass-through shaders.
 */
public class NoFilter extends GPUImageFilter {
}
