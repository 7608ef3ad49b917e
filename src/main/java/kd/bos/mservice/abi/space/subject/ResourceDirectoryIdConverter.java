/*
 * Finds the collaboration space a resource directory belongs to, by going from the directory to
 * its subject and reading the subject's space id. The single form reports a missing directory or
 * subject as a not-exist entry. The batch form loads all directories and their distinct subjects
 * in two queries and omits any it cannot resolve.
 */
package kd.bos.mservice.abi.space.subject;

import com.kingdee.abi.collaboration.access.ISpaceIdConverter;
import com.kingdee.abi.collaboration.access.SpaceResourceEntry;
import com.kingdee.abi.collaboration.access.SpaceResourceEnum;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.resource.dao.IResourceDirectoryDao;
import com.kingdee.abi.resource.dao.impl.ResourceDirectoryDaoImpl;
import com.kingdee.abi.resource.model.ResourceDirectoryVO;
import com.kingdee.abi.subject.dao.ISubjectDao;
import com.kingdee.abi.subject.dao.impl.SubjectDaoImpl;
import com.kingdee.abi.subject.model.SubjectPO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.mservice.abishared.common.db.DBExecutorImpl;

public class ResourceDirectoryIdConverter implements ISpaceIdConverter {

    /**
     * Both DAOs are bound to the shared executor instance when the converter is constructed.
     */
    private IResourceDirectoryDao resourceDirectoryDao = new ResourceDirectoryDaoImpl(DBExecutorImpl.getInstance());
    private ISubjectDao subjectDao = new SubjectDaoImpl(DBExecutorImpl.getInstance());

    @Override
    public SpaceResourceEntry convert(String resourceId) throws AbstractIntegratedException, SQLException {
        ResourceDirectoryVO directoryVO = resourceDirectoryDao.findById(resourceId);
        if (directoryVO == null) {
            return SpaceResourceEntry.notExist(SpaceResourceEnum.RESOURCE_DIRECTORY, resourceId);
        }
        SubjectPO subjectPO = subjectDao.getById(directoryVO.getSubjectId());
        if (subjectPO == null) {
            // A directory whose subject is gone is reported the same way as a missing directory.
            return SpaceResourceEntry.notExist(SpaceResourceEnum.RESOURCE_DIRECTORY, resourceId);
        }
        return SpaceResourceEntry.exist(subjectPO.getSpaceId(),
                SpaceResourceEnum.RESOURCE_DIRECTORY, resourceId);
    }

    @Override
    public List<SpaceResourceEntry> convert(List<String> resourceIds) throws AbstractIntegratedException, SQLException {
        // The list is sized for the request, but ids that do not resolve produce no entry. The
        // result can therefore be shorter than the input and carries no not-exist markers.
        List<SpaceResourceEntry> entries = new ArrayList<>(resourceIds.size());
        List<ResourceDirectoryVO> directories = resourceDirectoryDao.listByIds(resourceIds);
        if (directories.isEmpty()) {
            return entries;
        }
        List<String> subjectIds =
                directories.stream()
                        .map(ResourceDirectoryVO::getSubjectId)
                        .distinct()
                        .collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if the subject list repeats an id, and
        // NullPointerException if a subject has a null space id.
        Map<String, String> subjectSpaceMap =
                subjectDao.listByIds(subjectIds).stream()
                        .collect(Collectors.toMap(SubjectPO::getId, SubjectPO::getSpaceId));
        for (ResourceDirectoryVO dir : directories) {
            String spaceId = subjectSpaceMap.get(dir.getSubjectId());
            if (spaceId != null) {
                entries.add(SpaceResourceEntry.exist(spaceId, SpaceResourceEnum.RESOURCE_DIRECTORY, dir.getId()));
            }
        }
        return entries;
    }
}
