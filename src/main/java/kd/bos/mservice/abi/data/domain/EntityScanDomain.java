/*
 * Writes a tab-separated report of every usable entity under a source. scanEntities fetches the
 * entity tree, and scan walks it depth-first, adding one line per leaf. The whole report goes to
 * the file only after the walk ends.
 */
package kd.bos.mservice.abi.data.domain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.data.exception.AbstractSourceException;
import com.kingdee.abi.data.exception.SubjectDataModelingException;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.vo.AbstractNode;
import com.kingdee.abi.data.model.vo.DesigntimeDataObject;
import com.kingdee.abi.data.model.vo.FolderNode;
import com.kingdee.abi.filesystem.manager.api.IFile;

/**
 * 扫描数据源下全部可用实体：逐个生成设计时模型，每个实体一行写入报告
 * (显示名\t实体数\t字段数\t结果)
 */
public class EntityScanDomain {

    private final ERPCloudEntitySourceDomain domain;
    private final UserContext userContext;
    private final AbstractSource source;

    public EntityScanDomain(ERPCloudEntitySourceDomain domain, UserContext userContext, AbstractSource source) {
        this.domain = domain;
        this.userContext = userContext;
        this.source = source;
    }

    public void scanEntities(IFile file) throws SubjectDataModelingException {
        StringBuilder report = new StringBuilder();
        try {
            // If listing the entities fails, nothing is written and the error is rethrown, wrapped
            // in SubjectDataModelingException.
            scan(domain.getUsableEntities(userContext, source), report);
            file.write(os -> os.write(report.toString().getBytes(StandardCharsets.UTF_8)), true);
        } catch (AbstractSourceException | IOException e) {
            throw new SubjectDataModelingException("scan entities failed: " + e.getMessage(), e);
        }
    }

    private void scan(AbstractNode node, StringBuilder report) {
        // Folders add no line of their own; only their leaves are reported, in child order.
        if (node instanceof FolderNode) {
            for (AbstractNode child : ((FolderNode) node).getChildren()) {
                scan(child, report);
            }
            return;
        }
        // The display name goes first, so a failed entity still has its name on its line.
        report.append(node.getDisplayName());
        try {
            DesigntimeDataObject object = domain.getDesigntimeDataObject(userContext, source, node.getName());
            int properties = 0;
            for (Entity entity : object.getEntities()) {
                properties += entity.getProperties().size();
            }
            // For example, a model with two entities of 3 and 4 properties gives the name, 2, 7
            // and OK separated by tabs.
            report.append('\t').append(object.getEntities().size()).append('\t').append(properties).append("\tOK\n");
        } catch (AbstractSourceException | RuntimeException e) {
            // One failing entity doesn't stop the scan: its line gets zero counts and the
            // exception message, which shows as null when the exception has none.
            report.append("\t0\t0\t").append(e.getMessage()).append('\n');
        }
    }
}
