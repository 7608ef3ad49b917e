// Stand-in for the host platform's multi-select combo property; a value holds several item values
// separated by commas.
package kd.bos.entity.property;

import java.util.Map;

public class MulComboProp extends ComboProp {

    public MulComboProp(String name, String displayName, int dbType, Map<String, String> items) {
        super(name, displayName, dbType, items);
    }
}
