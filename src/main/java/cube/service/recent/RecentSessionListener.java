/*
 * Three callbacks for recent sessions that were added, deleted or changed, each carrying a list.
 */
package cube.service.recent;

import java.util.List;

public interface RecentSessionListener {

    public void onRecentSessionAdded(List<RecentSession> sessionList);

    public void onRecentSessionDeleted(List<RecentSession> sessionList);

    public void onRecentSessionChanged(List<RecentSession> sessionList);
}
