/*
 * Callbacks that receive the recent sessions added, deleted or changed.
 */
package cube.service.recent;

import java.util.List;

public interface RecentSessionListener {

    void onRecentSessionAdded(List<RecentSession> sessions);

    void onRecentSessionDeleted(List<RecentSession> sessions);

    void onRecentSessionChanged(List<RecentSession> sessions);
}
