/*
 * Sends GET requests to the configured httpServer address and parses the JSON bodies into the
 * response classes with GsonUtil. Both queries add the cubeId of the session user, URL-encoded, to
 * the query string, so they need a user set by login.
 */
package cube.data.api;

import cube.data.model.reponse.MessageListData;
import cube.data.model.reponse.MessageSnListData;
import cube.service.CubeEngine;
import cube.utils.GsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 消息的 HTTP 接口，地址为配置的 httpServer。
 */
public class ApiFactory {

    private static final ApiFactory instance = new ApiFactory();

    private ApiFactory() {
    }

    public static ApiFactory getInstance() {
        return instance;
    }

    /**
     * 当前用户在时间范围内的消息流水号。
     */
    public MessageSnListData queryMessageSnList(long since, long until) throws IOException {
        // since and until are appended unencoded, as decimal numbers.
        return GsonUtil.toBean(get("/v3/message/sns?cubeId=" + currentCubeId() + "&since=" + since + "&until=" + until),
                MessageSnListData.class);
    }

    public MessageListData queryMessagesById(List<Long> snList) throws IOException {
        StringBuilder sns = new StringBuilder();
        for (Long sn : snList) {
            // Joins the serial numbers with commas, e.g. [5, 9, 12] gives "5,9,12"; an empty list
            // sends an empty sns value.
            sns.append(sns.length() > 0 ? "," : "").append(sn);
        }
        return GsonUtil.toBean(get("/v3/message/query?cubeId=" + currentCubeId() + "&sns=" + sns), MessageListData.class);
    }

    private String currentCubeId() throws IOException {
        return URLEncoder.encode(CubeEngine.getInstance().getSession().user.cubeId, "UTF-8");
    }

    private String get(String path) throws IOException {
        URL url = new URL(CubeEngine.getInstance().getCubeConfig().getHttpServer() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException that names the code and the path.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on both success and failure.
            connection.disconnect();
        }
    }
}
