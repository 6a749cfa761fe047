/*
 * Immutable license data carrying one storage server, whose host is fixed at construction.
 */
package cube.impl.license;

/**
 * 授权数据：存储服务器地址。
 */
public class CubeLicense {

    private final StorageServer storageServer;

    public CubeLicense(String storageHost) {
        this.storageServer = new StorageServer(storageHost);
    }

    public StorageServer getStorageServer() {
        return storageServer;
    }

    public static class StorageServer {

        private final String host;

        public StorageServer(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }
}
