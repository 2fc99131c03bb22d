// Stand-in for the GPUImage renderer (no OpenGL here): the filter only keeps its values.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLookupFilter extends GPUImageTwoInputFilter {
}
