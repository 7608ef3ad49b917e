// Stand-in for the BI engine's space with its subjects.
package com.kingdee.abi.subject.model;

import java.util.ArrayList;
import java.util.List;

public class SpaceSubjectVO {

    private final String spaceId;
    private final List<SubjectVO> subjects = new ArrayList<>();

    public SpaceSubjectVO(String spaceId) {
        this.spaceId = spaceId;
    }

    public List<SubjectVO> getSubjects() {
        return subjects;
    }
}
