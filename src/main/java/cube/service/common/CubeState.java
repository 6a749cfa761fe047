/*
 * Two engine states, ready or busy.
 */
package cube.service.common;

/**
 * 引擎状态。
 */
public enum CubeState {
    READY,
    BUSY
}
