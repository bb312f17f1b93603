/*
 * Thin static wrappers over fastjson: serialize turns any object into a JSON string, deserialize
 * parses JSON text into a JSONObject.
 */
package veltevia.studio.com.lawweb.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonHelper {
    public static String serialize(Object object) {
        return JSON.toJSONString(object);
    }

    public static JSONObject deserialize(String json) {
        return JSON.parseObject(json);
    }
}
