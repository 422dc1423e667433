/*
 * A Serializable wrapper for a list of ShareDesktop objects returned by a query.
 */
package cube.service.sharedesktop.model;

import java.io.Serializable;
import java.util.List;

public class QueryShareDeskeTop implements Serializable {

    /**
     * Public, so it can be read directly as well as through the getter.
     */
    public List<ShareDesktop> sds;

    public void setSds(List<ShareDesktop> sds) {
        this.sds = sds;
    }

    public List<ShareDesktop> getSds() {
        return sds;
    }
}
