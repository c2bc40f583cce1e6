// Stand-in for the Matisse picker library's ImageEngine (outside code, not served): the platform picker loads its
// own thumbnails, so the engine has nothing to do here.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
