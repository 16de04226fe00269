/*
 * Stand-in for the maker's own JSON library (tech.ixnolio.qson), which is not served here: parsing
 * hands on to com.alibaba.fastjson.
 */
package tech.ixnolio.qson;

public class JSON {

    public static JSONObject parseObject(String text) {
        return new JSONObject(com.alibaba.fastjson.JSON.parseObject(text));
    }
}
