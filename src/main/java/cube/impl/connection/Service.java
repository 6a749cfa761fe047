package cube.impl.connection;

/**
 * 指令集的基类，如 MessageCommand。
 */
public class Service {
}
