/*
 * Video message: a thumbnail file message created with type VideoClip.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import java.io.File;

public class VideoClipMessage extends ThumbFileMessage {

    public VideoClipMessage(String receiver, File file) {
        super(MessageType.VideoClip, receiver, file);
    }
}
