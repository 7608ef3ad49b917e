// Stand-in for the BI engine's image-library resource-info domain, bound by class at start.
package com.kingdee.abi.imagelibrary.domian;

public class ImgLibResInfoManagerDomain {
}
