/*
 * Reports whether a JSON object contains every one of the given keys.
 */
package app.map;

import org.json.JSONObject;

public class JsonUtils {

    public static boolean hasAllKeys(JSONObject jsonObject, String... keys){
        // A null object or an empty key list counts as a mismatch, not as a match.
        if (jsonObject == null || keys.length == 0){
            return false;
        }

        for (String key: keys){
            if (!jsonObject.has(key)){
                return false;
            }
        }

        return true;
    }
}
