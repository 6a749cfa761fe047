/*
 * Message recipient; adds nothing to Party.
 */
package cube.service.message.model;

public class Receiver extends Party {

    public Receiver(String cubeId, String displayName) {
        super(cubeId, displayName);
    }
}
