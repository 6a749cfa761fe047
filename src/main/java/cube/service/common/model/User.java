/*
 * Mutable pair of a user id and display name, either of which may be null.
 */
package cube.service.common.model;

public class User {

    public String cubeId;
    public String displayName;

    public User(String cubeId, String displayName) {
        this.cubeId = cubeId;
        this.displayName = displayName;
    }
}
