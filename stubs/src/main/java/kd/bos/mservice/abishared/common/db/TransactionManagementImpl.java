// Stand-in for the shared module's TransactionManagementImpl: the process-wide transaction manager;
// each statement of the DB stand-in commits on its own.
package kd.bos.mservice.abishared.common.db;

import com.kingdee.abi.common.dao.ITransactionManagement;

public final class TransactionManagementImpl implements ITransactionManagement {

    private static final TransactionManagementImpl INSTANCE = new TransactionManagementImpl();

    private TransactionManagementImpl() {
    }

    public static TransactionManagementImpl getInstance() {
        return INSTANCE;
    }
}
