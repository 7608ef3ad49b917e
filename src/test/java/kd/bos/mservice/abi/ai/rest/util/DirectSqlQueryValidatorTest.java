/*
 * Checks DirectSqlQueryValidator: a single read-only SELECT or WITH with explicit columns and an
 * outer LIMIT passes, and anything else throws DirectSqlValidationException.
 */
package kd.bos.mservice.abi.ai.rest.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.kingdee.abi.ai.recall.domain.support.DirectSqlValidationException;

import kd.bos.mservice.abi.ai.param.DirectSqlQueryParam;

class DirectSqlQueryValidatorTest {

    @Test
    void acceptsSingleReadOnlySelectOrWith() {
        // A word like drop inside a string literal does not count as a write.
        assertDoesNotThrow(() -> DirectSqlQueryValidator.validate("select a, b from t where c = 'drop' limit 10"));
        // In a WITH, the CTE's own limit is not enough; the outer select needs one too, as the
        // rejected list shows.
        assertDoesNotThrow(() -> DirectSqlQueryValidator.validate(
                "with x as (select a from t limit 5) select a from x limit 5"));
    }

    @Test
    void rejectsWritesSecondStatementsStarsAndBadLimits() {
        // Each entry breaks a rule: a write, a second statement, star and qualified-star columns,
        // no limit, limit 1001 above the default bound, a WITH without an outer limit, and a FOR
        // UPDATE clause.
        String[] rejected = {
            "delete from t",
            "select a from t limit 5; select b from t limit 5",
            "select * from t limit 5",
            "select t.* from t limit 5",
            "select a from t",
            "select a from t limit 1001",
            "with x as (select a from t limit 5) select a from x",
            "select a from t where c = '--' limit 5 for update",
        };
        for (String sql : rejected) {
            assertThrows(DirectSqlValidationException.class, () -> DirectSqlQueryValidator.validate(sql), sql);
        }
    }

    @Test
    void rejectsTooManyColumns() {
        // The first argument caps the column count at 2; the message for a breach names the actual
        // count, 3.
        DirectSqlQueryParam limits = new DirectSqlQueryParam(2, 100);
        assertDoesNotThrow(() -> DirectSqlQueryValidator.validate("select a, b from t limit 3", limits));
        DirectSqlValidationException e = assertThrows(DirectSqlValidationException.class,
                () -> DirectSqlQueryValidator.validate("select a, b, c from t limit 3", limits));
        assertEquals(true, e.getMessage().contains("3"));
    }
}
