/*
 * Translates string data-type codes into constants, and getCode returns the code for storage.
 */
package kd.bos.mservice.abi.ai.rest.dto.dashboard;

import com.kingdee.abi.common.i18n.Messages;

/** 参数数据类型：0=字符串, 1=数值, 2=日期 */
public enum ParamDataType {
    STRING("0"),
    NUMBER("1"),
    DATE("2");

    private final String code;

    ParamDataType(String code) {
        this.code = code;
    }

    public String getCode() { return code; }

    /**
     * Each constant's code is compared with equals, so an unknown or null code throws
     * IllegalArgumentException instead of returning null.
     */
    public static ParamDataType fromCode(String code) {
        for (ParamDataType t : values()) {
            if (t.code.equals(code)) return t;
        }
        throw new IllegalArgumentException(String.format(Messages.getMLS("dashboardUnknownDataTypeCode", "未知的数据类型编码: %s",Messages.ProjectName.MSERVICE_ABI), code));
    }
}
