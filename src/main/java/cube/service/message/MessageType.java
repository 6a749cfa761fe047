/*
 * Message kinds; MessageEntity writes the constant name under "type".
 */
package cube.service.message;

public enum MessageType {
    Text,
    Custom,
    Card,
    File,
    Image,
    VoiceClip,
    VideoClip,
    Whiteboard,
    History,
    Receipt
}
