// Stand-in for the BI engine's CoreService, the core request service bound to a path at start; it answers no request here.
package com.kingdee.abi.service;

public class CoreService {
}
