/*
 * Resolves subject, resource and resource-directory ids to the space of their subject, in single
 * and batch form, against seeded rows. Two of those rows point at a subject that does not exist.
 * It also checks that the collaboration handler refuses the workbench licence, and that
 * preset-space permission depends on the current user's role.
 */
package kd.bos.mservice.abi.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.kingdee.abi.collaboration.access.ISpaceIdConverter;
import com.kingdee.abi.collaboration.access.SpaceResourceEntry;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abi.common.security.COSMICLicenseChecker;
import kd.bos.mservice.abi.space.subject.ResourceDirectoryIdConverter;
import kd.bos.mservice.abi.space.subject.ResourceIdConverter;
import kd.bos.mservice.abi.space.subject.SubjectIdConverter;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;

class SpaceTest {

    @BeforeAll
    static void rows() {
        // `sp-r3` and `sp-d2` point at `sp-gone`, which has no subject row, so they resolve like
        // unknown ids.
        DB.update(DBRoute.base, "INSERT INTO t_abi_subject (fid, fspaceid) VALUES ('sp-s1', 'space-1'), ('sp-s2', 'space-2')", null);
        DB.update(DBRoute.base, "INSERT INTO t_abi_resource (fid, fsubjectid) VALUES ('sp-r1', 'sp-s1'), ('sp-r2', 'sp-s2'), ('sp-r3', 'sp-gone')", null);
        DB.update(DBRoute.base, "INSERT INTO t_abi_resource_directory (fid, fsubjectid) VALUES ('sp-d1', 'sp-s2'), ('sp-d2', 'sp-gone')", null);
        // User 501 has the `qingadmin` role and 502 does not.
        DB.update(DBRoute.base, "INSERT INTO t_user (fid, fname) VALUES (501, 'admin'), (502, 'analyst')", null);
        DB.update(DBRoute.base, "INSERT INTO t_user_role (fuserid, froleid) VALUES (501, 'qingadmin'), (502, 'analyst')", null);
    }

    private static List<String> spaces(List<SpaceResourceEntry> entries) {
        // Formats each entry as id@space and sorts them, so the assertions do not depend on the
        // batch result's order.
        return entries.stream().map(e -> e.getId() + "@" + e.getSpaceId()).sorted().collect(Collectors.toList());
    }

    @Test
    void idsResolveToTheSpaceOfTheirSubject() throws Exception {
        assertEquals("space-1", new SubjectIdConverter().convert("sp-s1").getSpaceId());
        assertEquals("space-2", new ResourceIdConverter().convert("sp-r2").getSpaceId());
        assertEquals("space-2", new ResourceDirectoryIdConverter().convert("sp-d1").getSpaceId());
    }

    @Test
    void unknownIdsAndLostSubjectsAnswerNotExist() throws Exception {
        // Each of the three converters answers not-exist for an id it has no row for.
        for (ISpaceIdConverter converter : new ISpaceIdConverter[]{new SubjectIdConverter(), new ResourceIdConverter(), new ResourceDirectoryIdConverter()}) {
            assertFalse(converter.convert("sp-none").isExist());
        }
        assertFalse(new ResourceIdConverter().convert("sp-r3").isExist());
        assertFalse(new ResourceDirectoryIdConverter().convert("sp-d2").isExist());
    }

    @Test
    void theBatchFormLeavesUnresolvedIdsOut() throws Exception {
        // The batch form returns entries only for resolved ids, so unknown ids and lost subjects
        // are left out rather than marked.
        assertEquals(List.of("sp-s1@space-1", "sp-s2@space-2"), spaces(new SubjectIdConverter().convert(List.of("sp-s1", "sp-s2", "sp-none"))));
        assertEquals(List.of("sp-r1@space-1", "sp-r2@space-2"), spaces(new ResourceIdConverter().convert(List.of("sp-r1", "sp-r2", "sp-r3", "sp-none"))));
        assertEquals(List.of("sp-d1@space-2"), spaces(new ResourceDirectoryIdConverter().convert(List.of("sp-d1", "sp-d2", "sp-none"))));
        // A batch of only unresolved ids gives an empty list.
        assertTrue(new ResourceIdConverter().convert(List.of("sp-none")).isEmpty());
    }

    @Test
    void theHandlersPageLicenceIsRefused() {
        // The checker must be registered before the handler asks for the licence.
        CustomStrategyRegistrar.register(new COSMICLicenseChecker());
        assertFalse(new CollaborationSpaceQingHandler(new UserContext(), DBExecutorImpl.getInstance(), null).checkAppLicense("WORKBENCH", "501"));
    }

    @Test
    void presetSpacesAreForTheAdminRole() throws Exception {
        CollaborationSpaceQingHandler handler = new CollaborationSpaceQingHandler(new UserContext(), DBExecutorImpl.getInstance(), null);
        UserContext user = new UserContext();
        // The handler reads the current user context, so the user id is changed on the same
        // context between checks. Removing it at the end keeps later tests free of it.
        UserContext.setCurrent(user);
        user.setUserId("501");
        assertTrue(handler.checkPresetSpacePermission());
        user.setUserId("502");
        assertFalse(handler.checkPresetSpacePermission());
        UserContext.remove();
    }
}
