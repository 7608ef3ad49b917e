/*
 * Runtime filter that can be turned into a platform QFilter.
 */
package kd.bos.mservice.abi.data.model;

import kd.bos.orm.query.QFilter;

/**
 * 可转为平台查询条件的运行时过滤
 */
public interface IERPCloudEntityFilter {

    QFilter getFilter();
}
