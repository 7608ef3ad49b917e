/*
 * Finds the collaboration space of a resource by loading the resource, then its subject, and
 * taking the subject's space id. A single lookup returns a not-exist entry when either record is
 * missing. A batch lookup fetches the resources and their distinct subjects in two queries.
 */
package kd.bos.mservice.abi.space.subject;

import com.kingdee.abi.collaboration.access.ISpaceIdConverter;
import com.kingdee.abi.collaboration.access.SpaceResourceEntry;
import com.kingdee.abi.collaboration.access.SpaceResourceEnum;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.resource.dao.IResourceDao;
import com.kingdee.abi.resource.dao.impl.ResourceDaoImpl;
import com.kingdee.abi.resource.model.ResourcePO;
import com.kingdee.abi.subject.dao.ISubjectDao;
import com.kingdee.abi.subject.dao.impl.SubjectDaoImpl;
import com.kingdee.abi.subject.model.SubjectPO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.mservice.abishared.common.db.DBExecutorImpl;

public class ResourceIdConverter implements ISpaceIdConverter {

    private IResourceDao resourceDao = new ResourceDaoImpl(DBExecutorImpl.getInstance());
    private ISubjectDao subjectDao = new SubjectDaoImpl(DBExecutorImpl.getInstance());

    @Override
    public SpaceResourceEntry convert(String resourceId) throws AbstractIntegratedException, SQLException {
        ResourcePO resourcePO = resourceDao.getById(resourceId);
        if (resourcePO == null) {
            return SpaceResourceEntry.notExist(SpaceResourceEnum.RESOURCE, resourceId);
        }
        SubjectPO subjectPO = subjectDao.getById(resourcePO.getSubjectId());
        if (subjectPO == null) {
            // A resource that points at a missing subject is treated as a missing resource.
            return SpaceResourceEntry.notExist(SpaceResourceEnum.RESOURCE, resourceId);
        }
        return SpaceResourceEntry.exist(subjectPO.getSpaceId(),
                SpaceResourceEnum.RESOURCE, resourceId);
    }


    @Override
    public List<SpaceResourceEntry> convert(List<String> resourceIds) throws AbstractIntegratedException, SQLException {
        // Missing resources, and resources whose subject is unknown, are left out rather than
        // marked not-exist, so gaps show only as absent ids.
        List<SpaceResourceEntry> entries = new ArrayList<>(resourceIds.size());
        List<ResourcePO> resources = resourceDao.listByIds(resourceIds);
        if (resources.isEmpty()) {
            return entries;
        }
        // Because subject ids are deduplicated, ten resources under one subject need only one
        // subject row.
        List<String> subjectIds =
                resources.stream()
                        .map(ResourcePO::getSubjectId)
                        .distinct()
                        .collect(Collectors.toList());
        Map<String, String> subjectSpaceMap =
                subjectDao.listByIds(subjectIds).stream()
                        .collect(Collectors.toMap(SubjectPO::getId, SubjectPO::getSpaceId));
        for (ResourcePO resource : resources) {
            String spaceId = subjectSpaceMap.get(resource.getSubjectId());
            if (spaceId != null) {
                // Entries follow the order in which the DAO returned the resources, not
                // necessarily the order of resourceIds.
                entries.add(SpaceResourceEntry.exist(spaceId, SpaceResourceEnum.RESOURCE, resource.getId()));
            }
        }
        return entries;
    }

}
