// Stand-in for the BI engine's AiDocService, the AI document request service bound to a path at start; it answers no request here.
package com.kingdee.abi.ai.report.service;

public class AiDocService {
}
