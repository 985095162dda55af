// Stand-in for EasyPhotos (com.huantansheng.easyphotos, not served): the image loader an album is given.
// The system picker this stand-in hands on to draws its own thumbnails, so nothing is asked of it here.
package com.huantansheng.easyphotos.engine;

public interface ImageEngine {
}
