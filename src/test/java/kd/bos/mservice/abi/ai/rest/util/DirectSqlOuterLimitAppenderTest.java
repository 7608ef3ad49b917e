/*
 * Checks ensureDefaultOuterLimit. It appends LIMIT 30, or a given limit, only when the outermost
 * query has none, and it trims whitespace and a trailing semicolon. Limits inside subqueries do
 * not count.
 */
package kd.bos.mservice.abi.ai.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.kingdee.abi.ai.recall.domain.support.DirectSqlValidationException;

class DirectSqlOuterLimitAppenderTest {

    @Test
    void appendsLimitOnlyWhenTheOuterQueryHasNone() {
        assertEquals("select a from t LIMIT 30", DirectSqlOuterLimitAppender.ensureDefaultOuterLimit("select a from t ;"));
        // An existing outer limit is kept as written, only trimmed.
        assertEquals("select a from t limit 5", DirectSqlOuterLimitAppender.ensureDefaultOuterLimit(" select a from t limit 5 "));
        assertEquals("select a from (select a from t limit 5) s LIMIT 7",
                DirectSqlOuterLimitAppender.ensureDefaultOuterLimit("select a from (select a from t limit 5) s", 7));
    }

    @Test
    void rejectsUnparsableSqlAndABadLimit() {
        // Unparsable SQL throws DirectSqlValidationException, while a limit of 0 throws
        // IllegalArgumentException.
        assertThrows(DirectSqlValidationException.class, () -> DirectSqlOuterLimitAppender.ensureDefaultOuterLimit("select from"));
        assertThrows(IllegalArgumentException.class, () -> DirectSqlOuterLimitAppender.ensureDefaultOuterLimit("select a from t", 0));
    }
}
