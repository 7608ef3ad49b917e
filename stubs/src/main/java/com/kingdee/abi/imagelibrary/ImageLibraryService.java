// Stand-in for the BI engine's ImageLibraryService, the image library request service bound to a path at start; it answers no request here.
package com.kingdee.abi.imagelibrary;

public class ImageLibraryService {
}
