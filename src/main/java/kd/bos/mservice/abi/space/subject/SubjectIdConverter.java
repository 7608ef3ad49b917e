/*
 * Resolves a subject id to its collaboration space. The subject record carries the space id
 * directly, so no intermediate lookup is needed.
 */
package kd.bos.mservice.abi.space.subject;

import com.kingdee.abi.collaboration.access.ISpaceIdConverter;
import com.kingdee.abi.collaboration.access.SpaceResourceEntry;
import com.kingdee.abi.collaboration.access.SpaceResourceEnum;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.subject.dao.ISubjectDao;
import com.kingdee.abi.subject.dao.impl.SubjectDaoImpl;
import com.kingdee.abi.subject.model.SubjectPO;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mservice.abishared.common.db.DBExecutorImpl;

public class SubjectIdConverter implements ISpaceIdConverter {

    private ISubjectDao subjectDao = new SubjectDaoImpl(DBExecutorImpl.getInstance());

    @Override
    public SpaceResourceEntry convert(String resourceId) throws AbstractIntegratedException, SQLException {
        SubjectPO subjectPO = subjectDao.getById(resourceId);
        if (subjectPO == null) {
            // An unknown subject id yields a not-exist entry rather than null.
            return SpaceResourceEntry.notExist(SpaceResourceEnum.SUBJECT, resourceId);
        }
        return SpaceResourceEntry.exist(subjectPO.getSpaceId(),
                SpaceResourceEnum.SUBJECT, resourceId);
    }

    @Override
    public List<SpaceResourceEntry> convert(List<String> resourceIds) throws AbstractIntegratedException, SQLException {
        // One query covers all the ids. Subjects that are not found are omitted rather than marked
        // not-exist, and the results follow the DAO's order, so the list can be shorter than
        // resourceIds.
        return subjectDao.listByIds(resourceIds).stream()
                .map(
                        subjectPO ->
                                SpaceResourceEntry.exist(
                                        subjectPO.getSpaceId(), SpaceResourceEnum.SUBJECT, subjectPO.getId()))
                .collect(Collectors.toList());
    }

}
