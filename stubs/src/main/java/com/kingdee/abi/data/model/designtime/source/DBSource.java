// Stand-in for the BI engine's database source: a database connection, whose password the
// front end must never receive.
package com.kingdee.abi.data.model.designtime.source;

import com.kingdee.abi.data.model.designtime.AbstractSource;

public class DBSource extends AbstractSource {

    private String url;
    private String user;
    private String password;

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public static void sanitizeForFrontend(DBSource source) {
        source.setPassword(null);
    }
}
