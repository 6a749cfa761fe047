/*
 * Stored by ApiLogDao, one row per apiKey.
 */
package cube.data.model.db;

/**
 * 接口调用记录：最后一次应答的时间。
 */
public class ApiLog {

    public String apiKey;
    public long lastResponseTimestamp;
}
