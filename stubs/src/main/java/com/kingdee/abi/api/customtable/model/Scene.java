// Stand-in for the BI engine's scenes in which row and meta processors run.
package com.kingdee.abi.api.customtable.model;

public enum Scene {
    SUBJECT, EMBBEDED
}
