// Stand-in for the BI engine's exception for a MySQL query joining more than 61 tables.
package com.kingdee.abi.data.exception.entity;

public class EntityMySQLMoreThan61TableException extends EntityException {

    private static final long serialVersionUID = 1L;

    public EntityMySQLMoreThan61TableException(Throwable cause) {
        super("the query joins more than 61 tables", cause, 1304);
    }
}
