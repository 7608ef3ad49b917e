/*
 * Answers three prepare-data requests, for charts, reports and dashboard references. Each one
 * reads an id from the parameter map, checks readiness through domain objects, and serialises a
 * context object through ResponseUtil into bytes. Exceptions are caught and serialised the same
 * way, so every call returns bytes. The domain objects are built from the injected context,
 * executor and transaction manager, so the setters must run before the first request.
 */
package kd.bos.mservice.abi.preparedata;

import com.kingdee.abi.common.context.IUserContextable;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBAccessable;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.dashboard.handler.dsbref.DsbRefPrepareDataContext;
import com.kingdee.abi.dashboard.model.ReferenceMap;
import com.kingdee.abi.dashboard.model.ReferenceTypeEnum;
import com.kingdee.abi.preparedata.preparedatacontext.ChartPrepareDataContext;
import com.kingdee.abi.reference.domain.ReferenceDomain;
import com.kingdee.abi.reference.model.ReferenceVO;
import com.kingdee.abi.resource.domain.ResourceDomain;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;
import com.kingdee.abi.table.domain.SourceTableDomain;
import com.kingdee.abi.util.JsonUtil;

import java.util.List;
import java.util.Map;

public class ABIPrepareDataService implements IUserContextable, IDBAccessable {
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    /**
     * These three domains are created on first use by the getters below and are never reset, so a
     * setter called later does not reach a domain that is already built.
     */
    private ReferenceDomain referenceDomain;
    private ResourceDomain resourceDomain;
    private SourceTableDomain sourceTableDomain;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public ReferenceDomain getReferenceDomain() {
        if (referenceDomain == null) {
            referenceDomain = new ReferenceDomain(dbExecutor);
        }
        return referenceDomain;
    }

    public SourceTableDomain getSourceTableDomain() {
        if (sourceTableDomain == null) {
            sourceTableDomain = new SourceTableDomain(dbExecutor, tx, userContext);
        }
        return sourceTableDomain;
    }

    public ResourceDomain getResourceDomain() {
        if (resourceDomain == null) {
            resourceDomain = new ResourceDomain(userContext, dbExecutor);
        }
        return resourceDomain;
    }

    /**
     * Reports the table as finished when its data fetch is complete, or when the fetch is
     * incomplete and looking the id up as a resource fails. Only an incomplete table that still
     * resolves as a resource is reported unfinished. A null params map throws inside the try and
     * comes back as an error response.
     */
    public byte[] chartPrepareData(Map<String,String> params) {
        try {
            String tableId = params.get("tableId");
            ChartPrepareDataContext context = new ChartPrepareDataContext();
            // 判断源表状态, 若是无状态, 可能是删除了, 或根本不是源表, 不抛异常, 直接跳过
            boolean isFinish = getSourceTableDomain().isDataFetchCompleted(tableId);
            if (!isFinish) {
                // 取不到状态时按资源查询, 查询资源抛异常则 isFinish=true
                try {
                    getResourceDomain().getById(tableId);
                } catch (Exception e) {
                    // A failed lookup counts as finished, not as an error, so this case never
                    // reaches the outer catch.
                    isFinish = true;
                }
            }
            context.setTableId(tableId);
            context.setFinish(isFinish);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(context);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Unlike the chart variant, this one accepts a null params map and reports readiness through
     * the success flag rather than a finish flag.
     */
    public byte[] reportPrepareData(Map<String,String> params) {
        try {
            String tableId = params != null ? params.get("tableId") : null;
            ReportPrepareDataContext context = new ReportPrepareDataContext();
            // 缺少主键时按“未就绪”返回
            if (tableId == null || tableId.trim().isEmpty()) {
                context.setSuccess(false);
                return ResponseUtil.output(new ResponseSuccessWrap(context));
            }
            // The id is trimmed for the lookup and again for the context, so " t1 " is checked and
            // returned as "t1".
            boolean completed = getSourceTableDomain().isDataFetchCompleted(tableId.trim());
            context.setSuccess(completed);
            context.setTableId(tableId.trim());
            return ResponseUtil.output(new ResponseSuccessWrap(context));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Resolves the table behind a dashboard's chart reference. The JSON in "ref" is decoded to a
     * ReferenceMap whose target id is the chart resource, and table-type references that have that
     * chart as their source are then queried.
     */
    public byte[] dsbRefPrepareData(Map<String,String> params) {
        try {
            String refJson = params.get("ref");
            ReferenceMap referenceMap = JsonUtil.decodeFromString(refJson,ReferenceMap.class);
            String chartResourceId = referenceMap.getRefToId();
            List<ReferenceVO> referenceVOS = this.getReferenceDomain().
                    queryBySourceIdAndRefType(chartResourceId, ReferenceTypeEnum.TABLE.name());
            DsbRefPrepareDataContext context = new DsbRefPrepareDataContext();
            // Only the first match is used. With no match the context goes out untouched, with no
            // table id and the finish flag at its default.
            if (referenceVOS != null && !referenceVOS.isEmpty()) {
                ReferenceVO referenceVO = referenceVOS.get(0);
                context.setTableId(referenceVO.getRefToId());
                context.setFinish(true);
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(context);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

}
