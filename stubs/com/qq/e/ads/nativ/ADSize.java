// Stand-in for the GDT ad SDK's ADSize (an ad service, not served): the size asked for an express ad. The stand-in's ad
// views take the size of their container, so the asked size is not used.
package com.qq.e.ads.nativ;

public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public ADSize(int width, int height) {
    }
}
