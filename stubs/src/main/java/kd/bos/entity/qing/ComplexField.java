// Stand-in for the host platform's complex field: a column made of inner fields.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class ComplexField extends Field {

    private final List<Field> innerFields = new ArrayList<>();

    public List<Field> getInnerFields() {
        return innerFields;
    }
}
