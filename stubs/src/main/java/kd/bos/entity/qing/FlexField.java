// Stand-in for the host platform's flex field: a column holding a JSON object of child values
// (child key to value); the children are its flex properties.
package kd.bos.entity.qing;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.flex.FlexProperty;

public class FlexField extends Field {

    private final Map<String, FlexProperty> flexProps = new LinkedHashMap<>();

    public void addFlexProp(FlexProperty flexProperty) {
        flexProps.put(flexProperty.getFlexNumber(), flexProperty);
    }

    public FlexProperty getFlexProp(String key) {
        return flexProps.get(key);
    }
}
