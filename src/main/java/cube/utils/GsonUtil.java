/*
 * Wraps one shared Gson instance for object-to-text and text-to-object conversion, plus bridges to
 * org.json types.
 */
package cube.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 转换。Object 字段里的整数保持为 long，流水号与时间戳不失精度。
 */
public class GsonUtil {

    private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T toBean(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T toBean(JSONObject json, Class<T> type) {
        // A null JSONObject returns null instead of parsing.
        return null == json ? null : toBean(json.toString(), type);
    }

    public static JSONArray toJSONArray(List<?> list) throws JSONException {
        // Round-trips through Gson text, so the array holds Gson's field names and values for each
        // element.
        return new JSONArray(toJson(list));
    }
}
