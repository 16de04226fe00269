/*
 * Stand-in for the maker's own JSON library (tech.ixnolio.qson), which is not served here: a thin
 * subclass of com.alibaba.fastjson.JSONObject with only the members that EmqServer calls.
 */
package tech.ixnolio.qson;

import java.util.Map;

public class JSONObject extends com.alibaba.fastjson.JSONObject {

    public JSONObject() {
    }

    JSONObject(Map<String, Object> map) {
        super(map);
    }

    @Override
    public JSONObject fluentPut(String key, Object value) {
        put(key, value);
        return this;
    }
}
