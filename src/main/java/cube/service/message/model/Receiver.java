package cube.service.message.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver {

    private String cubeId;
    private String displayName;

    public Receiver(String cubeId, String displayName) {
        this.cubeId = cubeId;
        this.displayName = displayName;
    }

    public String getCubeId() {
        return cubeId;
    }

    public String getDisplayName() {
        return displayName;
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject().put("cubeId", cubeId).put("displayName", displayName);
    }
}
