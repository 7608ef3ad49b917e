// Stand-in for the host platform's flex property: one child of a flex field. Value type "1" is
// base data of the entity named by the value source, "2" assistant data, anything else text.
package kd.bos.entity.flex;

public class FlexProperty {

    private final String flexNumber;
    private final String valueType;
    private final String valueSource;
    private final String enable;

    public FlexProperty(String flexNumber, String valueType, String valueSource, String enable) {
        this.flexNumber = flexNumber;
        this.valueType = valueType;
        this.valueSource = valueSource;
        this.enable = enable;
    }

    public String getFlexNumber() {
        return flexNumber;
    }

    public String getValueType() {
        return valueType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public String getEnable() {
        return enable;
    }
}
