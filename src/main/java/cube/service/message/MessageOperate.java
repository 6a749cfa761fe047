/*
 * Thumbnail choice for image or video attachments.
 */
package cube.service.message;

/**
 * 接收消息附件时的操作：只下载缩略图。
 */
public enum MessageOperate {
    ImageThumbnail,
    VideoThumbnail
}
