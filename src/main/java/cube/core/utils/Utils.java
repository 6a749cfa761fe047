/*
 * Decides whether a message type, or a message, carries an attachment; five MessageType values
 * count as attachments.
 */
package cube.core.utils;

import cube.service.message.MessageType;
import cube.service.message.model.MessageEntity;

public class Utils {

    /**
     * 带附件的消息类型：文件、图片、语音、视频、白板。
     */
    public static boolean isFileMessage(MessageType type) {
        return type == MessageType.File || type == MessageType.Image || type == MessageType.VoiceClip
                || type == MessageType.VideoClip || type == MessageType.Whiteboard;
    }

    /**
     * A null message yields false.
     */
    public static boolean isFileMessage(MessageEntity message) {
        return null != message && isFileMessage(message.getType());
    }
}
