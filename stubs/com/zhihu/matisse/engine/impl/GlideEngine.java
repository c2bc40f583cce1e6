// Stand-in for the Matisse picker library's Glide engine (outside code, not served): see ImageEngine.
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
