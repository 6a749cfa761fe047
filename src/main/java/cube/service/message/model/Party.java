/*
 * Immutable base for either side of a message, holding an id and display name.
 */
package cube.service.message.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息的一方：发送者或接收者。
 */
public abstract class Party {

    private final String cubeId;
    private final String displayName;

    protected Party(String cubeId, String displayName) {
        this.cubeId = cubeId;
        this.displayName = displayName;
    }

    public String getCubeId() {
        return cubeId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Package-private and chained; a null id or name removes that key, and readJSON reads a
     * missing one back as null.
     */
    JSONObject toJSON() throws JSONException {
        return new JSONObject().put("cubeId", cubeId).put("displayName", displayName);
    }
}
