package kd.bos.mservice.abi.data.model;

import com.kingdee.abi.data.model.designtime.AbstractSource;

/**
 * 主档表数据源
 */
public class ERPMDDSource extends AbstractSource {
}
