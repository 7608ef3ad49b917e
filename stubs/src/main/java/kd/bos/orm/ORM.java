// Stand-in for the host platform's ORM: queries on entities (see ORMImpl).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public interface ORM {

    Optimization optimization();

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, WithEntityEntryDistinctable distinctable);

    int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters, String orderBys);

    long count(String algoKey, String entityName, String fields, QFilter[] filters);

    /** Query tuning options. */
    class Optimization {

        private int roleOnCostThreshold;

        public void setRoleOnCostThreshold(int roleOnCostThreshold) {
            this.roleOnCostThreshold = roleOnCostThreshold;
        }
    }
}
