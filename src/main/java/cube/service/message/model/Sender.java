package cube.service.message.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Sender {

    private String cubeId;
    private String displayName;

    public Sender(String cubeId, String displayName) {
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
