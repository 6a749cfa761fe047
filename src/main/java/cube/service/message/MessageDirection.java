/*
 * Message direction; readJSON sets Sent or Received from the sender.
 */
package cube.service.message;

public enum MessageDirection {
    None,
    Sent,
    Received
}
