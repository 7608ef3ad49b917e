// Stand-in for the BI engine's exception for a subject id that names no subject.
package com.kingdee.abi.subject.exception;

import com.kingdee.abi.common.exception.AbstractIntegratedException;

public class SubjectNotExistException extends AbstractIntegratedException {

    private static final long serialVersionUID = 1L;

    public SubjectNotExistException(String subjectId) {
        super("subject not exist: " + subjectId, 1002);
    }
}
