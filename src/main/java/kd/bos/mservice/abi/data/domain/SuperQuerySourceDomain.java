package kd.bos.mservice.abi.data.domain;

import com.kingdee.abi.data.domain.source.bizmeta.AbstractBizMetaSourceDomain;

/**
 * 高级查询数据源领域，以"SuperQuery"注册
 */
public class SuperQuerySourceDomain extends AbstractBizMetaSourceDomain {
}
