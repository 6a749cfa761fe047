/*
 * Receives each change of the message sync state.
 */
package cube.message;

public interface SyncStateListener {

    void onStateChanged(MessageSyncState state);

}
