/*
 * Carries the inputs of a business-entity ORM list query. The constructor fixes the identity part:
 * algo key, app, services, entity name, select fields and top. Optional settings such as the
 * primary key, filters, org isolation, shared extract mode and multi-select base-data fields are
 * set afterwards through setters. Filters start as an empty array and the list fields start empty,
 * so callers can loop over them without null checks. Getters return the held arrays and lists
 * themselves, not copies.
 */
package kd.bos.mservice.abi.data.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

/**
 * 业务实体ORM查询参数
 */
public class QueryListParameter {

    private final String algoKey;
    private final String appId;
    private final ITimeService timeService;
    private final IUserService userService;
    private final String entityName;
    // 权限控制后由QingServiceHelper直接改写
    String selectFields;
    private final int top;
    private String orderBys;
    private String pk;
    /**
     * Empty by default. setFilters stores the given array as is, so later changes to that array
     * show up here.
     */
    private QFilter[] filters = new QFilter[0];
    /**
     * False unless set; getQFilter in EntityFilterExtendUtil takes a flag of the same meaning to
     * add the org filter.
     */
    private boolean isolationOrg;
    private boolean sharedExtractMode;
    /**
     * The getter returns this list live, so callers may add to it directly.
     */
    private List<String> mulBasedataSelectFields = new ArrayList<>();
    private String[] allSelectFields = new String[0];

    public QueryListParameter(String algoKey, String appId, ITimeService timeService, IUserService userService,
            String entityName, String selectFields, int top) {
        this.algoKey = algoKey;
        this.appId = appId;
        this.timeService = timeService;
        this.userService = userService;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.top = top;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getAppId() {
        return appId;
    }

    public ITimeService getTimeService() {
        return timeService;
    }

    public IUserService getUserService() {
        return userService;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public int getTop() {
        return top;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    /**
     * Keeps the caller's array reference, not a copy.
     */
    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public boolean isSharedExtractMode() {
        return sharedExtractMode;
    }

    public void setSharedExtractMode(boolean sharedExtractMode) {
        this.sharedExtractMode = sharedExtractMode;
    }

    public List<String> getMulBasedataSelectFields() {
        return mulBasedataSelectFields;
    }

    public void setMulBasedataSelectFields(List<String> mulBasedataSelectFields) {
        // Replaces the list by reference.
        this.mulBasedataSelectFields = mulBasedataSelectFields;
    }

    public void setAllSelectFields(String[] allSelectFields) {
        // Stores the array reference as given.
        this.allSelectFields = allSelectFields;
    }
}
