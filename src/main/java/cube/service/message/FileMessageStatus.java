/*
 * Transfer state of a file message's content; FileMessage starts at None.
 */
package cube.service.message;

public enum FileMessageStatus {
    None,
    Uploading,
    Downloading,
    Succeed,
    Failed
}
