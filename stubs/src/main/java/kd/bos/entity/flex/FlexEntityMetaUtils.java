// Stand-in for the host platform's flex metadata: flex properties read from t_bas_flexproperty.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class FlexEntityMetaUtils {

    private FlexEntityMetaUtils() {
    }

    public static FlexProperty getFlexProperty(String flexNumber) {
        return DB.query(DBRoute.meta, "SELECT fvaluetype, fvaluesource, fenable FROM t_bas_flexproperty WHERE fflexnumber = ?",
                new Object[]{flexNumber}, rs -> rs.next() ? new FlexProperty(flexNumber, rs.getString(1),
                        rs.getString(2), rs.getString(3)) : null);
    }

    /** The enabled flex properties, by number. */
    public static List<FlexProperty> getEnabledFlexProperties() {
        return DB.query(DBRoute.meta, "SELECT fflexnumber, fvaluetype, fvaluesource, fenable FROM t_bas_flexproperty"
                + " WHERE fenable = ? ORDER BY fflexnumber", new Object[]{"1"}, rs -> {
                    List<FlexProperty> properties = new ArrayList<>();
                    while (rs.next()) {
                        properties.add(new FlexProperty(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                    }
                    return properties;
                });
    }
}
