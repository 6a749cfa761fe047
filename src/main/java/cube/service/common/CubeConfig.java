/*
 * Mutable settings for the engine: message server host and port, HTTP server address, and two
 * switches for automatic message sync and automatic resend of failed messages. Both switches start
 * true, host and httpServer start null, and port starts at 0 until set.
 */
package cube.service.common;

/**
 * 引擎配置：消息服务器地址、存储与 HTTP 接口地址、同步与重发开关。
 */
public class CubeConfig {

    private boolean autoSyncMsg = true;
    private boolean autoSendFailedMsg = true;
    private String host;
    private int port;
    private String httpServer;

    public boolean isAutoSyncMsg() {
        return autoSyncMsg;
    }

    public void setAutoSyncMsg(boolean autoSyncMsg) {
        this.autoSyncMsg = autoSyncMsg;
    }

    public boolean isAutoSendFailedMsg() {
        return autoSendFailedMsg;
    }

    public void setAutoSendFailedMsg(boolean autoSendFailedMsg) {
        this.autoSendFailedMsg = autoSendFailedMsg;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHttpServer() {
        return httpServer;
    }

    public void setHttpServer(String httpServer) {
        this.httpServer = httpServer;
    }
}
