/*
 * Parses a JSON string and looks up values by dot-separated key paths, going down through nested
 * objects. If the string fails to parse, the stack trace is printed and mDictionary stays null.
 */
package com.normefen.apps.edyn.models.graph;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRefKeypathDictionary {
    private JSONObject mDictionary;

    public MyRefKeypathDictionary(String json) {
        try {
            mDictionary = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for every key.
     */
    public Object valueForKey(String keypath) {

        return null;
    }

    /**
     * Each segment is looked up in the current object: {"a":{"b":5}} with "a.b" gives 5. A segment
     * that hits neither an object nor an array returns at once, so a missing key gives null and
     * later segments are ignored.
     */
    public Object valueForKeyPath(String keypath) {
        String keys[] = keypath.split("\\."); // split takes a regex, so the dot is escaped
        Object result = null;
        JSONObject dico = mDictionary;

        for (String key : keys) {

            result = getValue(key, dico);
            if (result instanceof JSONObject) {
                // the next segment is looked up in this object
                dico = (JSONObject) result;
            } else if (result instanceof JSONArray) {

                int index = computeArrayIndex(key);
                getValue(index, (JSONArray) result);
            } else {
                return result;
            }

        }

        return result;
    }

    /**
     * Reads the text inside the first square brackets as the index: "items[2]" gives 2; no
     * brackets or a non-number gives 0.
     */
    private int computeArrayIndex(String key) {
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(key);
        int index = 0;
        String value = "0";
        if (matcher.find()) {
            value = matcher.group(1);

        }
        try {
            index = Integer.parseInt(value);
        } catch (Exception e) {
            // not a number: keep index 0
        }
        return index;
    }

    private Object getValue(int index, JSONArray dico) {

        return dico.opt(index);
    }

    private Object getValue(String index, JSONObject dico) {

        return dico.opt(index);
    }
}
