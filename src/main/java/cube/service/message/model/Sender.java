/*
 * Message sender; adds nothing to Party.
 */
package cube.service.message.model;

public class Sender extends Party {

    public Sender(String cubeId, String displayName) {
        super(cubeId, displayName);
    }
}
