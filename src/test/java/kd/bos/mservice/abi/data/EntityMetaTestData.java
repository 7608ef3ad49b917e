/*
 * Builds the order schema the tests share and fills it once per database. It creates a customer
 * base-data table, an item-type table, a division table, the t5_order header with its
 * t5_order_entry rows, sample rows, and rows in the permission and flex-property tables. Each
 * column and table COMMENT gives a display alias, and the text after '#' marks a field kind such
 * as combo, mulcombo, itemclass, admindivision, bizentity or flex. flexField() and user() build
 * the matching flex field and a user context in memory.
 */
package kd.bos.mservice.abi.data;

import com.kingdee.abi.common.context.UserContext;

import kd.bos.db.DB;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.qing.FlexField;
import kd.bos.db.DBRoute;

/** An order entity with an entry, a customer base data and permission rules, made with SQL. */
public final class EntityMetaTestData {

    /**
     * The header's entity number, which is also its table name in the SQL, the permission rows and
     * the flex field.
     */
    public static final String ORDER = "t5_order";

    private EntityMetaTestData() {
    }

    /**
     * Synchronized and guarded by the table check, so test classes that each call this from their
     * setup create the schema only once.
     */
    public static synchronized void create() {
        // Boolean.TRUE.equals makes a null query result count as "not created"; the check looks at
        // t5_order alone.
        if (Boolean.TRUE.equals(DB.query(DBRoute.base, "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 't5_order'",
                rs -> rs.next() && rs.getInt(1) > 0))) {
            return;
        }
        // Referenced tables come before the tables whose REFERENCES point at them, and each INSERT
        // follows its CREATE. The t_perm_* and t_bas_flexproperty tables are not created here, so
        // they must already exist on the base route.
        String[] sql = {
            "CREATE TABLE t5_cust (id BIGINT PRIMARY KEY, number VARCHAR(20), name VARCHAR(50), enable CHAR(1)) ",
            "COMMENT ON TABLE t5_cust IS '客户'",
            "CREATE TABLE t5_type (id BIGINT PRIMARY KEY, name VARCHAR(50))",
            "CREATE TABLE bd_admindivision (id BIGINT PRIMARY KEY, name VARCHAR(50))",
            "CREATE TABLE t5_order (id BIGINT PRIMARY KEY, billno VARCHAR(30) COMMENT '单号', amount DECIMAL(18,2) COMMENT '金额',"
                + " customer BIGINT COMMENT '客户' REFERENCES t5_cust(id), status VARCHAR(2) COMMENT '状态#combo:A=草稿,B=已审核',"
                + " tags VARCHAR(20) COMMENT '标签#mulcombo:x=甲,y=乙', itemtype VARCHAR(30), item BIGINT COMMENT '核算项#itemclass:itemtype',"
                + " region BIGINT COMMENT '区域#admindivision', bizentity VARCHAR(30) COMMENT '业务对象#bizentity', org BIGINT, fflex VARCHAR(200) COMMENT '弹性域#flex')",
            "COMMENT ON TABLE t5_order IS '订单'",
            "CREATE TABLE t5_order_entry (eid BIGINT PRIMARY KEY, parent BIGINT REFERENCES t5_order(id), qty INT COMMENT '数量')",
            "COMMENT ON TABLE t5_order_entry IS '明细'",
            "INSERT INTO t5_cust VALUES (1, 'C1', '客户甲', '1'), (2, 'C2', '客户乙', '0')",
            "INSERT INTO t5_type VALUES (7, '类型七')",
            "INSERT INTO bd_admindivision VALUES (9, '深圳')",
            "INSERT INTO t5_order VALUES (100, 'SO-1', 12.50, 1, 'B', 'x,y', 't5_type', 7, 9, 't5_cust', 10, '{\"f1\":1,\"f2\":\"abc\"}'),"
                + " (101, 'SO-2', 3.00, 2, 'Z', 'y', 't5_type', 8, 9, 'nope', 20, 'not json')",
            "INSERT INTO t5_order_entry VALUES (1000, 100, 5), (1001, 100, 6)",
            "INSERT INTO t_perm_fieldrule VALUES (1001, 't5_order', 'customer')",
            "INSERT INTO t_perm_entitydim VALUES ('t5_order', '1', 'org')",
            "INSERT INTO t_perm_datarule VALUES ('r1', '{\"filterRow\":[{\"fieldName\":\"status\",\"compareType\":\"=\",\"value\":\"B\"}]}', '1')",
            "INSERT INTO t_perm_userdatarule VALUES (1001, 't5_order', '47150e89000000ac', 'r1')",
            "INSERT INTO t_perm_operationrule VALUES ('o1', '{\"filterRow\":[{\"fieldName\":\"billno\"}]}', 'view')",
            "INSERT INTO t_perm_operationruleobj VALUES ('t5_order', '1', 'o1')",
            "INSERT INTO t_perm_userorg VALUES (1001, 10)",
            "INSERT INTO t_bas_flexproperty VALUES ('f1', '1', 't5_cust', '1'), ('f2', '3', NULL, '1')"
        };
        // The statements run in array order without parameters. The data gives user 1001 a field
        // rule on customer, data rule r1 (status = B) and org 10. org is the permission dimension
        // and billno is named by an operation rule. Customer 2 is disabled. Order row 101 has
        // status Z, item 8 with no t5_type row, bizentity nope, org 20 and non-JSON flex text.
        for (String s : sql) {
            DB.execute(DBRoute.base, s, null);
        }
    }

    /**
     * Mirrors both t_bas_flexproperty rows for the fflex column: f1 with base-data type t5_cust,
     * f2 with none.
     */
    public static FlexField flexField() {
        FlexField flex = new FlexField();
        flex.setKey("fflex");
        flex.setEntity(ORDER);
        flex.addFlexProp(new FlexProperty("f1", "1", "t5_cust", "1"));
        flex.addFlexProp(new FlexProperty("f2", "3", null, "1"));
        return flex;
    }

    /**
     * Only the user id is set, and the permission lookups key on it.
     */
    public static UserContext user(String id) {
        UserContext context = new UserContext();
        context.setUserId(id);
        return context;
    }
}
