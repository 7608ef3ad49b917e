/*
 * Answers runtime permission queries for dynamic ERP cloud entities. Row filters come from the
 * entity's metadata and the numeric user id, and column restrictions come from the field names the
 * user cannot read. Box resolution loads a source table box by resource id, picks one entity,
 * checks the caller's permission and builds a runtime entity under the space creator's context.
 * Building that entity must happen in a fixed order: mount the ERP cloud extension, link the
 * parent chain, then inject permission control fields, because injection reads both the extension
 * and the parent links. Extension and construction failures are logged and degraded, while
 * permission failures become a no-permission error.
 */
package kd.bos.mservice.abi.permission;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.common.xml.IXmlElement;
import com.kingdee.abi.common.xml.XmlParsingException;
import com.kingdee.abi.common.xml.XmlUtil;
import com.kingdee.abi.data.domain.source.AbstractDataSourceDomain;
import com.kingdee.abi.data.domain.source.SourceDomainFactory;
import com.kingdee.abi.data.exception.ModelParseException;
import com.kingdee.abi.data.exception.entity.EntityPermissionServiceException;
import com.kingdee.abi.data.exception.entity.NoEntityPermissionException;
import com.kingdee.abi.data.model.designtime.AbstractEntity;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.FilterItem;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.designtime.SourceTableBox;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;
import com.kingdee.abi.data.model.vo.DesigntimeDataObject;
import com.kingdee.abi.table.dao.IDataTableDao;
import com.kingdee.abi.table.domain.SourceTableDomain;
import com.kingdee.abi.table.exception.RuntimePermissionConvertException;
import com.kingdee.abi.table.permission.spi.BoxResolveResult;
import com.kingdee.abi.table.permission.spi.IEntityRuntimePermissionProvider;
import com.kingdee.abi.util.CollectionUtils;
import com.kingdee.abi.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.qing.Field;
import kd.bos.mservice.abi.data.domain.ERPCloudEntitySourceDomain;
import kd.bos.mservice.abi.data.extend.util.EntityFilterExtendUtil;
import kd.bos.mservice.abi.data.model.BizRuntimeEntity;
import kd.bos.mservice.abi.data.model.ERPCloudEntityAssociateName;
import kd.bos.mservice.abi.data.model.ERPCloudEntitySource;
import kd.bos.mservice.abi.data.model.ErpCloudEntityExtension;
import kd.bos.mservice.abi.data.util.QingServiceHelper;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * description: 动态实体运行时权限的验证实现
 */
public class EntityRuntimePermissionProviderImpl implements IEntityRuntimePermissionProvider {

    @Override
    public List<QFilter> fetchRowPermission(UserContext userContext, String appId, String entityNumber, RuntimeEntity entity) {
        // A missing user id is a hard error, not an empty result, because the id must become a
        // long for the filter utility; "10086" parses, "abc" throws with the NumberFormatException
        // kept as cause.
        if (userContext == null || userContext.getUserId() == null || userContext.getUserId().isEmpty()) {
            throw new RuntimeException("[fetchRowPermission] userContext or userId is empty");
        }
        // A blank entity number means there is nothing to filter, so no row restriction is
        // returned.
        if (entityNumber == null || entityNumber.isEmpty()) {
            return Collections.emptyList();
        }
        long userId;
        try {
            userId = Long.parseLong(userContext.getUserId());
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("[fetchRowPermission] userId parse failed: " + userContext.getUserId(), nfe);
        }

        // New time and user service instances are created on every call and passed along with the
        // metadata looked up by entity number.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ITimeService timeService = new TimeService();
        IUserService userService = new UserService();
        List<QFilter> filters = EntityFilterExtendUtil.getQFilter(
                mainEntityType, userId, appId, entityNumber, true, timeService, userService);
        // A null from the utility becomes an immutable empty list, so callers can iterate without
        // null checks but must not add to the result.
        if (filters != null) {
            return filters;
        }
        return Collections.emptyList();
    }

    @Override
    public Set<String> fetchColPermission(UserContext userContext, String appId, String entityNumber, RuntimeEntity entity) {
        // Same preconditions as row permission: the user id must be present and numeric, and a
        // blank entity number gives an immutable empty set.
        if (userContext == null || userContext.getUserId() == null || userContext.getUserId().isEmpty()) {
            throw new RuntimeException("[fetchColPermission] userContext or userId is empty");
        }
        if (entityNumber == null || entityNumber.isEmpty()) {
            return Collections.emptySet();
        }
        long userId;
        try {
            userId = Long.parseLong(userContext.getUserId());
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("[fetchColPermission] userId parse failed: " + userContext.getUserId(), nfe);
        }
        // Builds a reverse lookup from associate name to field key; unlike entityNumber, the
        // entity argument is used here without a null check.
        Map<String, String> allAssociateNameToName = new HashMap<>(entity.getAllAssociateNameMap().size());
        String entityNamePrefix = entity.getName() + ".";
        for (Map.Entry<String, String> entry : entity.getAllAssociateNameMap().entrySet()) {
            String associateName = entry.getValue();
            // associateName -> 字段名
            allAssociateNameToName.put(associateName, entry.getKey());
            // 同时登记去掉实体名前缀后的名称
            int index = associateName.indexOf(entityNamePrefix);
            // Example: entity "order" with associate name "order.amount" also registers "amount".
            // indexOf matches anywhere, so "x.order.amount" also yields "amount". putIfAbsent
            // keeps an earlier claim on the short key, but a later full associate name equal to it
            // overwrites via put.
            if (index > -1) {
                String name = associateName.substring(index + entityNamePrefix.length());
                allAssociateNameToName.putIfAbsent(name, entry.getKey());
            }
        }
        // The helper receives both full and stripped names and returns those the user cannot read.
        Set<String> cannotReadField = QingServiceHelper.collectCannotReadField(allAssociateNameToName.keySet(), userId, appId, entityNumber);
        // Maps blocked names back to field keys; a field blocked under both its full and short
        // name appears once because the result is a set.
        return allAssociateNameToName.entrySet().stream().filter(e -> cannotReadField.contains(e.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
    }

    /**
     * 反查 box 拿到命中的实体，同时校验权限。
     */
    @Override
    public BoxResolveResult resolveBoxContext(String resourceId, String entityName, UserContext context) {
        // A blank resource id, an absent box, a non-ERP-cloud source or an unmatched entity each
        // yield the empty result rather than an error.
        if (resourceId == null || resourceId.isEmpty()) {
            return BoxResolveResult.empty();
        }
        SourceTableBox box;
        SourceTableDomain sourceTableDomain;
        try {
            // The domain is bound to the caller's context, which is also used for the permission
            // check below.
            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            sourceTableDomain = new SourceTableDomain(dbExecutor, null, context);
            box = sourceTableDomain.loadSourceTableModelLite(resourceId);
            if (box == null) {
                return BoxResolveResult.empty();
            }
            if (!(box.getSource() instanceof ERPCloudEntitySource)) {
                return BoxResolveResult.empty();
            }

            AbstractEntity matchedEntity = matchEntity(box, entityName);
            if (matchedEntity == null) {
                return BoxResolveResult.empty();
            }
            // 权限校验
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(box.getSource());
            // Must run before the runtime entity is built; its permission exceptions are converted
            // below. A matched entity that is not an Entity fails the cast, and the resulting
            // ClassCastException is rethrown unchanged.
            sourceDomain.checkEntityPermission(context, (Entity) matchedEntity);

            // 以空间创建者身份构造 UserContext
            UserContext spaceCreatorContext = sourceTableDomain.generateSpaceCreatorUserContextByResourceId(resourceId);

            // The runtime entity is built with the space creator's context, so only the check
            // above uses the caller's identity. Null filters are replaced with an empty list when
            // the result is constructed.
            List<FilterItem> filterItems = matchedEntity.getFilters();
            // 从 associateName 解析 appId/entityNumber
            String appId = null;
            String entityNumber = null;
            String associateName = matchedEntity.getAssociateName();
            // The associate name is JSON decoded into app id and entity number. A null decode or a
            // runtime parse error leaves both null and does not stop the result from being
            // returned.
            if (associateName != null && !associateName.isEmpty()) {
                try {
                    ERPCloudEntityAssociateName parsed = ERPCloudEntityAssociateName.decodeFormJson(associateName);
                    if (parsed != null) {
                        appId = parsed.getAppId();
                        entityNumber = parsed.getEntityNumber();
                    }
                } catch (RuntimeException parseEx) {
                    // associateName 解析失败不影响主流程
                    LogUtil.debug("[resolveBoxContext] parse associateName failed, resourceId=" + resourceId
                            + ", associateName=" + associateName + ", error=" + parseEx.getMessage());
                }
            }
            // buildRuntimeEntity returns null on failure, so the runtime entity slot may be null
            // while the filters and ids are still filled.
            return new BoxResolveResult(
                    null,
                    filterItems != null ? filterItems : Collections.emptyList(),
                    buildRuntimeEntity(box, matchedEntity, spaceCreatorContext),
                    appId,
                    entityNumber,
                    null);
        } catch (NoEntityPermissionException | EntityPermissionServiceException e) {
            // Permission failures are logged and mapped to the shared NO_PERMISSION constant.
            // Other runtime exceptions pass through unchanged, and checked failures are wrapped
            // with the resource id and entity name.
            LogUtil.error("Failed to build permission.", e);
            throw RuntimePermissionConvertException.NO_PERMISSION;
        } catch (RuntimeException re) {
            // 运行时异常原样抛出
            throw re;
        } catch (Exception e) {
            // 反查失败时抛出，不降级
            throw new RuntimeException(
                    "[resolveBoxContext] reverse lookup failed"
                            + " resourceId=" + resourceId + ", entityName=" + entityName, e);
        }
    }

    /**
     * 拉 box XML 并解析成 SourceTableBox。
     */
    private SourceTableBox loadSourceBox(IDataTableDao dao, String resourceId)
            throws AbstractIntegratedException, SQLException, XmlParsingException, ModelParseException {
        // try-with-resources closes the stream on every path. A null stream means no stored box
        // and returns null, an IOException (including one from close) is wrapped, and the declared
        // exceptions propagate.
        try (InputStream stream = dao.loadDataTableStream(resourceId)) {
            if (stream == null) {
                return null;
            }
            IXmlElement entityXml = XmlUtil.loadRootElement(stream);
            SourceTableBox box = new SourceTableBox();
            // The table id is set before parsing, so it is on the box while fromEntityXml runs.
            box.setTableId(resourceId);
            box.fromEntityXml(entityXml);
            return box;
        } catch (IOException ioe) {
            throw new RuntimeException("[resolveBoxContext] failed to load box XML, resourceId=" + resourceId, ioe);
        }
    }

    /**
     * 按 entityName 命中 box 内实体，未提供时取 entities 首个。
     */
    private AbstractEntity matchEntity(SourceTableBox box, String entityName) {
        // No entities gives null. A blank name takes the first element, which may itself be null.
        // Otherwise the first exact, case-sensitive name match wins, null entries are skipped, and
        // duplicates after the first are ignored.
        List<AbstractEntity> entities = box.getEntities();
        if (entities == null || entities.isEmpty()) {
            return null;
        }
        if (entityName == null || entityName.isEmpty()) {
            return entities.get(0);
        }
        for (AbstractEntity e : entities) {
            if (e != null && entityName.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    /**
     * The steps run in a fixed order: the extension is mounted first and parents are linked next,
     * because permission field injection reads the extension and walks the parent links. Any
     * RuntimeException degrades to null, but mutations already applied to matchedEntity are kept.
     */
    RuntimeEntity buildRuntimeEntity(SourceTableBox box, AbstractEntity matchedEntity, UserContext userContext) {
        AbstractSource source = box == null ? null : box.getSource();
        try {
            // 主实体 extension 缺失时补齐
            tryFixEntityExtension(source, matchedEntity, userContext);
            // 建立 parentEntity 链接，并补齐父链上各父实体的 extension
            linkParentChain(box, matchedEntity, source, userContext);
            // 注入权限控制字段
            injectPermissionFields(source, matchedEntity);
            // The owner id comes from the passed context, which in resolveBoxContext is the space
            // creator's, not the caller's.
            String ownerId = userContext == null ? null : userContext.getUserId();
            RuntimeEntity runtimeEntity = new BizRuntimeEntity(matchedEntity, null, source, userContext, ownerId);
            // init is called before the entity is handed out, so callers receive an initialised
            // object.
            runtimeEntity.init(null);
            return runtimeEntity;
        } catch (RuntimeException buildEx) {
            // 构造 RuntimeEntity 失败时降级为 null
            LogUtil.debug("[resolveBoxContext] build RuntimeEntity failed, fallback to null."
                    + " entityName=" + matchedEntity.getName() + ", error=" + buildEx.getMessage());
            return null;
        }
    }

    /**
     * 从主实体开始按 parentName 沿父链向上遍历，建立 parentEntity 链接，
     * 父实体 extension 缺失时补齐。
     */
    private void linkParentChain(SourceTableBox box, AbstractEntity matchedEntity, AbstractSource source,
            UserContext userContext) {
        // The name map is rebuilt on each call; if two entities share a name, the later one wins.
        if (box == null || matchedEntity == null || box.getEntities() == null) {
            return;
        }
        Map<String, AbstractEntity> entityMap = new HashMap<>();
        for (AbstractEntity e : box.getEntities()) {
            if (e != null) {
                entityMap.put(e.getName(), e);
            }
        }
        AbstractEntity current = matchedEntity;
        Set<String> visited = new HashSet<>();
        // Example: C→B→A where A has no parent sets C.parent=B and B.parent=A, then stops at A.
        // For a cycle A↔B, both links are set, then revisiting A fails visited.add and stops the
        // walk.
        while (current != null) {
            String parentName = current.getParentName();
            if (parentName == null || parentName.isEmpty()) {
                break;
            }
            if (!visited.add(current.getName())) {
                // 防循环引用
                break;
            }
            AbstractEntity parent = entityMap.get(parentName);
            // A dangling parent name ends the walk, but links already set stay in place.
            if (parent == null) {
                LogUtil.warn("[resolveBoxContext] parent entity not found in box, skip parent chain link."
                        + " entityName=" + current.getName() + ", parentName=" + parentName);
                break;
            }
            // 链接父实体
            current.setParentEntity(parent);
            // 父实体 extension 缺失时补齐
            if (parent instanceof Entity) {
                Entity parentEntity = (Entity) parent;
                ErpCloudEntityExtension extension = (ErpCloudEntityExtension) parentEntity
                        .getExtension(ErpCloudEntityExtension.class);
                // Only parents lacking an extension are fixed; the matched entity itself was
                // already handled before this walk.
                if (extension == null) {
                    tryFixEntityExtension(source, parent, userContext);
                }
            }
            current = parent;
        }
    }

    /**
     * 通过 ERPCloudEntitySourceDomain.fixEntityExtension 为实体补齐外挂扩展。
     */
    private void tryFixEntityExtension(AbstractSource source, AbstractEntity matchedEntity, UserContext userContext) {
        // Each skip case only logs a warning and returns, leaving the entity without an extension;
        // callers re-read getExtension to see the outcome.
        if (!(matchedEntity instanceof Entity)) {
            // 只处理 Entity 类型
            LogUtil.warn("[resolveBoxContext] entity is not Entity type, skip extension config."
                    + " entityName=" + (matchedEntity == null ? "null" : matchedEntity.getName())
                    + ", class=" + (matchedEntity == null ? "null" : matchedEntity.getClass().getName()));
            return;
        }
        if (userContext == null || userContext.getUserId() == null) {
            LogUtil.warn("[resolveBoxContext] UserContext.getCurrent() 缺失或 userId 为空, 跳过扩展配置."
                    + " entityName=" + matchedEntity.getName() + ", userContext=" + (userContext == null ? "null" : "userId=null"));
            return;
        }
        Entity entity = (Entity) matchedEntity;
        String associateName = entity.getAssociateName();
        if (associateName == null || associateName.isEmpty()) {
            LogUtil.warn("[resolveBoxContext] entity associateName is empty, skip extension config."
                    + " entityName=" + entity.getName());
            return;
        }
        try {
            ERPCloudEntitySourceDomain sourceDomain = new ERPCloudEntitySourceDomain();
            // Design-time data is fetched by associate name from the given source; null means
            // there is nothing to mount from.
            DesigntimeDataObject onlineDesignModel = sourceDomain.getDesigntimeDataObject(userContext, source, associateName);
            if (onlineDesignModel == null) {
                LogUtil.warn("[resolveBoxContext] getDesigntimeDataObject returned null, cannot mount extension."
                        + " entityName=" + entity.getName() + ", associateName=" + associateName);
                return;
            }
            sourceDomain.fixEntityExtension(userContext, entity, onlineDesignModel);
        } catch (Exception fixEx) {
            // 外挂扩展初始化失败不阻塞主链路，仅记录日志
            LogUtil.warn("[resolveBoxContext] fixEntityExtension failed, fallback skip."
                    + " entityName=" + entity.getName()
                    + ", associateName=" + associateName
                    + ", error=" + fixEx.getClass().getName() + ": " + fixEx.getMessage());
        }
    }

    /**
     * shared-extract：为 ERP Cloud 业务实体注入行级权限控制所需字段。
     */
    public void injectPermissionFields(AbstractSource source, AbstractEntity entity) {
        // Adds permission control properties to the entity in three passes: its own extension's
        // fields, fields copied from parents, and a final marking of inherited ones. Only ERP
        // cloud sources with Entity instances qualify.
        if (!(source instanceof ERPCloudEntitySource) || !(entity instanceof Entity)) {
            return;
        }
        Entity erpEntity = (Entity) entity;
        // An exception from decoding the associate name propagates; in buildRuntimeEntity it makes
        // the runtime entity null.
        String entityNumber = parseEntityNumber(erpEntity);
        if (entityNumber == null || entityNumber.isEmpty()) {
            return; // 解析失败时跳过
        }
        List<String> permFields = QingServiceHelper.getPermCtrlFields(entityNumber); // 该实体所需的权限控制字段
        if (CollectionUtils.isEmpty(permFields)) {
            return;
        }
        LogUtil.info("[shared-extract] permFields is " + permFields + "entityName is " + erpEntity.getName() + ", alias is " + erpEntity.getAlias());
        // The extension is fixed with UserContext.getCurrent(), not the context passed to
        // buildRuntimeEntity.
        ErpCloudEntityExtension extension = ensureExtension(source, erpEntity, entityNumber);
        if (extension == null) {
            // 补齐后扩展仍不可用，跳过注入
            LogUtil.warn("[shared-extract] inject perm fields skip: entity extension still not mounted after self-heal, entity=" + entityNumber);
            return;
        }
        // Seeded with the existing associate names, so a permission field already present is not
        // added again by this pass.
        Set<String> existingNames = new HashSet<>();  // 记录所有已存在属性的 AssociateName，用于去重
        for (Property p : erpEntity.getProperties()) {
            existingNames.add(p.getAssociateName());
        }
        Set<String> injected = new HashSet<>();  // 已注入的字段名
        for (String permField : permFields) {
            // Each permission field can yield up to two properties, the direct one and its ".id"
            // counterpart.
            for (Property property : resolvePermProperties(extension, erpEntity, permField)) {  // 按 AssociateName 去重
                String dedupKey = property.getAssociateName();
                if (existingNames.contains(dedupKey)) {
                    continue;
                }
                // Properties are added as returned by the extension, without createCopy, whereas
                // parent fields are copied.
                property.setSelected(true);
                property.addExtensionData("isInputProp", Boolean.TRUE);       // 标记 入参字段
                property.addExtensionData("isOutPutProp", Boolean.TRUE);      // 标记 出参字段
                erpEntity.getProperties().add(property);
                existingNames.add(dedupKey);
                injected.add(property.getName());
            }
        }
        // Shares existingNames and injected, so a field already added from the entity's own
        // extension is not duplicated from a parent.
        injectParentPermFields(erpEntity, permFields, existingNames, injected);  // 父实体的权限字段同样注入子实体(invalidForParent)
        // 对继承自父实体的权限字段统一打标
        for (Property p : erpEntity.getProperties()) {
            // Also marks inherited properties that existed before this call, and adds the
            // isPermissionMaterialize flag that own-extension fields do not receive.
            if (p.isInvalidForParent() && isPermControlField(p, permFields)) {
                p.setSelected(true);
                p.addExtensionData("isInputProp", Boolean.TRUE);
                p.addExtensionData("isOutPutProp", Boolean.TRUE);
                p.addExtensionData("isPermissionMaterialize", Boolean.TRUE);
                injected.add(p.getName());
            }
        }
        if (!injected.isEmpty()) {
            LogUtil.info("[shared-extract] injected " + injected + " perm fields into entity=" + entityNumber);
        }
    }

    /**
     * shared-extract：对继承自父实体且命中 ABI 权限字段的属性打标，
     * 用 {@code isPermissionMaterialize} 标记并在数据建模中隐藏。
     */
    public void injectAbiPermissionFields(AbstractSource source, AbstractEntity entity, Set<String> abiFieldIds) {
        // An empty id set returns before any type checks. This method only marks existing
        // inherited properties and never adds any, unlike injectPermissionFields.
        if (abiFieldIds == null || abiFieldIds.isEmpty()) {
            return;
        }
        if (!(source instanceof ERPCloudEntitySource) || !(entity instanceof Entity)) {
            return;
        }
        Entity erpEntity = (Entity) entity;
        String entityNumber = parseEntityNumber(erpEntity);
        if (entityNumber == null || entityNumber.isEmpty()) {
            return;
        }
        Set<String> injected = new HashSet<>();
        // Copied to a list so the same matching rules in isPermControlField apply to ABI ids.
        List<String> abiFieldList = new ArrayList<>(abiFieldIds);
        for (Property p : erpEntity.getProperties()) {
            // Beyond the usual flags, matched properties are hidden in data modeling.
            if (p.isInvalidForParent() && isPermControlField(p, abiFieldList)) {
                p.setSelected(true);
                p.addExtensionData("isInputProp", Boolean.TRUE);
                p.addExtensionData("isOutPutProp", Boolean.TRUE);
                p.addExtensionData("isPermissionMaterialize", Boolean.TRUE);
                p.setHideInDataModeling(true);
                injected.add(p.getName());
            }
        }
        if (!injected.isEmpty()) {
            LogUtil.info("[shared-extract-abi] injected " + injected + " abi perm fields into entity=" + entityNumber);
        }
    }

    /** 按父实体外挂扩展解析权限字段，并以 invalidForParent 复制进子实体。 */
    private void injectParentPermFields(Entity erpEntity, List<String> permFields, Set<String> existingNames, Set<String> injected) {
        // Deduplicates by column name as well as associate name, so a parent property is skipped
        // when its name matches an existing child property even if the associate names differ.
        Set<String> existingColumnNames = new HashSet<>();
        for (Property p : erpEntity.getProperties()) {
            existingColumnNames.add(p.getName());
        }
        Set<AbstractEntity> visited = new HashSet<>();                       // 已访问的父实体,防循环引用
        AbstractEntity parent = erpEntity.getParentEntity();
        // Follows the parentEntity links set by linkParentChain and stops at a non-Entity parent
        // or at an already visited object. A parent without an extension is skipped, but the walk
        // still continues to its own parent.
        while (parent instanceof Entity && visited.add(parent)) {
            Entity parentEntity = (Entity) parent;
            ErpCloudEntityExtension parentExtension = (ErpCloudEntityExtension) parentEntity.getExtension(ErpCloudEntityExtension.class);
            if (parentExtension == null) {
                LogUtil.warn("[shared-extract] inject parent perm fields skip: parent entity extension not mounted, entity=" + erpEntity.getName() + ", parent=" + parentEntity.getName());
            } else {
                for (String permField : permFields) {
                    for (Property property : resolvePermProperties(parentExtension, parentEntity, permField)) {
                        String dedupKey = property.getAssociateName();
                        if (existingNames.contains(dedupKey) || existingColumnNames.contains(property.getName())) {
                            continue;
                        }
                        Property copy = property.createCopy();             // 复制父实体属性
                        // The invalidForParent flag is what the final pass in
                        // injectPermissionFields uses to recognise inherited fields.
                        copy.setInvalidForParent(true);
                        copy.setSelected(true);
                        copy.addExtensionData("isInputProp", Boolean.TRUE);
                        copy.addExtensionData("isOutPutProp", Boolean.TRUE);
                        copy.addExtensionData("isPermissionMaterialize", Boolean.TRUE);
                        erpEntity.getProperties().add(copy);
                        existingNames.add(dedupKey);
                        existingColumnNames.add(copy.getName());
                        injected.add(copy.getName());
                    }
                }
            }
            parent = parent.getParentEntity();
        }
    }

    /**
     * 从实体关联名解析出 entityNumber;解析失败返回 null。
     */
    private String parseEntityNumber(Entity erpEntity) {
        // Returns null only when decoding yields null; decode exceptions reach the caller.
        ERPCloudEntityAssociateName associateName = ERPCloudEntityAssociateName.decodeFormJson(erpEntity.getAssociateName());
        if (associateName == null) {
            return null;
        }
        return associateName.getEntityNumber();
    }

    /**
     * 取实体外挂扩展;若缺失则按需补齐一次（fixEntityExtension）。
     */
    private ErpCloudEntityExtension ensureExtension(AbstractSource source, Entity erpEntity, String entityNumber) {
        // Fixing is tried at most once, and the extension is re-read afterwards because the fix
        // works by mutating the entity; the result may still be null.
        ErpCloudEntityExtension extension = (ErpCloudEntityExtension) erpEntity.getExtension(ErpCloudEntityExtension.class);
        if (extension == null) {
            LogUtil.warn("[shared-extract] perm fields: entity extension not mounted, trigger on-demand fixEntityExtension, entity=" + entityNumber);
            UserContext userContext = UserContext.getCurrent();
            tryFixEntityExtension(source, erpEntity, userContext);
            extension = (ErpCloudEntityExtension) erpEntity.getExtension(ErpCloudEntityExtension.class);
        }
        return extension;
    }

    /**
     * 拿回权限字段对应的 Property。
     * <p>
     * 先按字段本身解析；若未命中或命中的是外键属性，且字段不以 ".id" 结尾，
     * 再补一份 "&lt;权限字段&gt;.id" 对应的属性（与已命中属性 AssociateName 相同时不重复添加）。
     * </p>
     */
    private List<Property> resolvePermProperties(ErpCloudEntityExtension extension, AbstractEntity entity, String permField) {
        // Example: for "org" found with a foreign key, "org.id" is also tried and added when its
        // associate name differs. If "org" is not found, only "org.id" is tried. A direct hit
        // without a foreign key returns just that property, and "org.id" itself never gets a
        // second suffix.
        if (permField == null || permField.isEmpty()) {
            return Collections.emptyList();
        }
        List<Property> result = new ArrayList<>(2);
        Property direct = resolveOrmProperty(extension, entity, permField);
        if (direct != null) {
            result.add(direct);
        }
        boolean needIdColumn = direct == null || direct.getForeignKey() != null;
        if (needIdColumn && !permField.endsWith(".id")) {
            Property idProperty = resolveOrmProperty(extension, entity, permField + ".id");
            if (idProperty != null
                    && (direct == null || !idProperty.getAssociateName().equals(direct.getAssociateName()))) {
                result.add(idProperty);
            }
        }
        return result;
    }

    /**
     * 判断 Property 是否为权限控制字段
     */
    private boolean isPermControlField(Property p, List<String> permFields) {
        // Matches on exact name or associate name, dots written as underscores ("org.number"
        // matches "org_number"), or, for names without dots only, an "_id" or "_number" suffix
        // ("bos_accitrel_1" matches "bos_accitrel_1_id").
        if (p == null || CollectionUtils.isEmpty(permFields)) {
            return false;
        }
        String name = p.getName();
        String assoc = p.getAssociateName();
        for (String pf : permFields) {
            if (pf == null || pf.isEmpty()) {
                continue;
            }
            if (pf.equals(name) || pf.equals(assoc)) {
                return true;
            }
            // 点号转下划线形式匹配
            if (pf.replace('.', '_').equals(name)) {
                return true;
            }
            // 平铺字段后缀匹配 (如 bos_accitrel_1 -> bos_accitrel_1_number)
            if (!pf.contains(".") && ((pf + "_id").equals(name) || (pf + "_number").equals(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the key as given, then prefixed with the entity name ("org", then "order.org"). The
     * extension must be non-null; callers only pass one after checking it.
     */
    private Property resolveOrmProperty(ErpCloudEntityExtension extension, AbstractEntity entity, String fieldKey) {
        Field field = extension.getField(fieldKey);
        if (field == null) {
            field = extension.getField(entity.getName() + "." + fieldKey);
            if (field == null) {
                return null;
            }
        }
        // The Property is read from the field's "qingProperty" custom info; a field without it
        // resolves to null.
        Property property = (Property) field.getCustomInfo("qingProperty");
        if (property == null) {
            return null;
        }
        // 排除 isOrmSupported=false 的非 ORM 属性，缺省时放行
        Boolean isOrmSupported = (Boolean) property.getExtensionProps().get("isOrmSupported");
        // Only an explicit false excludes the property; a missing flag lets it through.
        if (isOrmSupported != null && !isOrmSupported) {
            return null;
        }
        return property;
    }

}
