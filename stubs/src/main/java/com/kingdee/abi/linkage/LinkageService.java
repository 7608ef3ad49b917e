// Stand-in for the BI engine's LinkageService, the linkage request service bound to a path at start; it answers no request here.
package com.kingdee.abi.linkage;

public class LinkageService {
}
