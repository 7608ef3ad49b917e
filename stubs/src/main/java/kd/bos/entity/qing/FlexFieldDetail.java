// Stand-in for the host platform's flex field detail: the child values of one flex JSON value,
// keyed "<flex key>_<child>" for text children and "<flex key>_<child>_<property>" for the number
// and name of a base-data child.
package kd.bos.entity.qing;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.flex.FlexProperty;

public class FlexFieldDetail {

    private final FlexField flexField;
    private final Map<String, Object> innerFlexPropDatas = new LinkedHashMap<>();

    public FlexFieldDetail(FlexField flexField, String flexJsonValue) {
        this.flexField = flexField;
    }

    public void addBaseFlexData(FlexBaseDataProp prop) {
        String prefix = flexField.getKey() + "_" + prop.getFlexProperty().getFlexNumber() + "_";
        for (String name : new String[]{"number", "name"}) {
            Object value = prop.getDynamicObject().get(name);
            if (value != null) {
                innerFlexPropDatas.put(prefix + name, value);
            }
        }
    }

    public void addTextFlexPropData(FlexProperty flexProperty, String value) {
        innerFlexPropDatas.put(flexField.getKey() + "_" + flexProperty.getFlexNumber(), value);
    }

    public Map<String, Object> getInnerFlexPropDatas() {
        return innerFlexPropDatas;
    }

    public String formateAsJson() throws IOException {
        return new ObjectMapper().writeValueAsString(innerFlexPropDatas);
    }
}
