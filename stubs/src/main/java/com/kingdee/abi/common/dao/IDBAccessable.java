// Stand-in for the BI engine's IDBAccessable: a service the framework hands the SQL executor and
// the transaction manager.
package com.kingdee.abi.common.dao;

public interface IDBAccessable {

    void setDBExecutor(IDBExecutor dbExecutor);

    void setTx(ITransactionManagement tx);
}
