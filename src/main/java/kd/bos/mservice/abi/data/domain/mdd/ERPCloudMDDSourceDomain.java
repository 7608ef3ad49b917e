package kd.bos.mservice.abi.data.domain.mdd;

import com.kingdee.abi.data.domain.source.bizmeta.AbstractBizMetaSourceDomain;

/**
 * 主档表数据源领域，以"ERPCloudMDD"注册
 */
public class ERPCloudMDDSourceDomain extends AbstractBizMetaSourceDomain {
}
