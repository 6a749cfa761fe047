/*
 * Session kind: one-to-one or group.
 */
package cube.service.message;

public enum SessionType {
    P2P,
    Group
}
