/*
 * Image message: a thumbnail file message created with type Image.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import java.io.File;

public class ImageMessage extends ThumbFileMessage {

    public ImageMessage(String receiver, File file) {
        super(MessageType.Image, receiver, file);
    }
}
