// Stand-in for the BI engine's transaction manager interface (only handed around by the callers).
package com.kingdee.abi.common.dao;

public interface ITransactionManagement {
}
