// Stand-in for the host platform's metadata service. Runtime meta type 21 is a form's business
// control as JSON; "qingAnalysis" follows T_META_MAINENTITYINFO.FISQINGANALYSIS of the form.
package kd.bos.service.metadata;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataServiceImpl {

    public String loadEntityRuntimeMeta(String number, int type, String key) {
        if (type != 21) {
            return null;
        }
        return DB.query(DBRoute.meta, "SELECT FISQINGANALYSIS FROM T_META_MAINENTITYINFO WHERE FID = ?",
                new Object[]{number}, rs -> rs.next() ? "{\"qingAnalysis\":" + !"0".equals(rs.getString(1)) + "}" : null);
    }
}
