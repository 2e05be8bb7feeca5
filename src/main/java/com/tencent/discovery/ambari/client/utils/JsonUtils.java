/*
 * Converts between JSON text and Java objects and searches JSON trees. A shared Jackson mapper
 * does the encoding and the typed decoding. readArray and readMap first split the top-level array
 * or object with fastjson and then decode each element's text on its own with Jackson. Jackson
 * IOExceptions are rewrapped as plain Exceptions with a short prefix. find walks a Jackson tree
 * and collects the paths to objects whose named field matches a value pattern, with an optional
 * leading or trailing "%".
 */
package com.tencent.discovery.ambari.client.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {
    /**
     * Non-static inner class, so an instance needs an enclosing JsonUtils instance. It holds one
     * value of type T.
     */
    public class TypeWrapper<T>{
        T object;

        public T getObject() {
            return object;
        }

        public void setObject(T object) {
            this.object = object;
        }
    }

    private static Logger LOG = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * One Jackson mapper shared by all the static methods.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    public static String write(Object obj) throws Exception {
        try {
            return mapper.writeValueAsString(obj);
        } catch (IOException e) {
            throw new Exception("encode object to json failed: " + e.getMessage());
        }
    }

    /**
     * A null input returns null instead of throwing. Decode errors are wrapped in a plain
     * Exception carrying the cause's message.
     */
    public static <T> T readObject(String json, Class<T> clazz) throws Exception {
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException e) {
            throw new Exception("decode json to object failed: " + e.getMessage());
        }
    }

    /**
     * fastjson splits the top-level array and returns each element as text. A non-array input
     * fails inside fastjson, and that exception is not wrapped.
     */
    public static <T> List<T> readArray(String json, Class<T> clazz) throws Exception {
        List<T> list = new ArrayList<>();

        if (json == null) {
            return list;
        }
        JSONArray root = JSON.parseArray(json);
        for (int i = 0; i < root.size(); i++) {
            // Raw tab characters become the two characters backslash and t, because Jackson
            // rejects unescaped control characters in strings by default. An element object whose
            // string holds a tab therefore parses, and the tab is restored in the result.
            String str = root.getString(i).replaceAll("\\t", "\\\\t");
            if (clazz.equals(String.class)) {
                // This branch is reached only when T is String, so the cast holds. String elements
                // are returned as their unquoted text, tabs unescaped.
                list.add((T) root.getString(i));
            } else {
                try {
                    T elem = mapper.readValue(str, clazz);
                    list.add(elem);
                } catch (IOException e) {
                    throw new Exception("decode json to list failed: " + e.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * A null input gives an empty map. String values are returned as their unquoted text, as in
     * readArray.
     */
    public static <T> Map<String, T> readMap(String json, Class<T> clazz) throws Exception {
        Map<String, T> map = new HashMap<>();

        if (json == null) {
            return map;
        }

        JSONObject root = JSON.parseObject(json);
        Set<String> keys = root.keySet();
        for (String key: keys) {
            // Each value's text gets the same tab escaping as in readArray before Jackson decodes
            // it.
            String str = root.getString(key).replaceAll("\\t", "\\\\t");
            if (clazz.equals(String.class)) {
                map.put(key, (T) root.getString(key));
                continue;
            }
            try {
                T value = mapper.readValue(str, clazz);
                map.put(key, value);
            } catch (IOException e) {
                throw new Exception("decode json to map failed: " + e.getMessage());
            }
        }
        return map;
    }

    /**
     * Meant for generic targets, such as a list of maps, that a Class argument cannot express.
     */
    public static <T> T read(String json, TypeReference<T> reference) throws Exception {
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(json, reference);
        } catch (IOException e) {
            throw new Exception("decode json to reference type failed: " + e.getMessage());
        }
    }

    /**
     * match format(key) = value
     */
    public static List<String[]> find(JsonNode searchNode, String key, String value) {
        // Each result is the chain of field names from searchNode down to the object that holds a
        // matching field. For example, {"a":{"name":"foo"}} with key "name" and value "fo%" gives
        // one path ["a"], and a match at the top gives an empty path.
        List<String[]> resultPath = new ArrayList<>();
        find(searchNode, key, value, resultPath, new String[0]);
        return resultPath;
    }

    private static void find(JsonNode searchNode, String key, String value, List<String[]> resultPaths, String[] parentPath) {
        // Only object fields are visited and the recursion enters only object children, so matches
        // inside arrays are not found.
        Iterator<String> fieldNames = searchNode.getFieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            JsonNode childNode = searchNode.get(fieldName);

            if (fieldName.equals(key)) {

                // Value "%ab%" matches the text "xaby" by containment, while for the text "xy" all
                // four tests fail and nothing is added. Each matching field adds its parent path
                // at most once.
                String childNodeText = childNode.asText();
                // The "%...%" test must come first, otherwise the ends-with test would look for
                // the text "ab%". A value of just "%" is taken as a suffix test and matches any text.
                if (value.length() > 1 && value.startsWith("%") && value.endsWith("%") && childNodeText.contains(value.substring(1, value.length() - 1))) { // value contains ...
                    resultPaths.add(parentPath);
                } else if (value.startsWith("%") && childNodeText.endsWith(value.substring(1))) { //value ends with ...
                    resultPaths.add(parentPath);
                } else if (value.endsWith("%") && childNodeText.startsWith(value.substring(0, value.length() - 1))) {
                    resultPaths.add(parentPath);
                } else if (childNodeText.equals(value)) {
                    resultPaths.add(parentPath);
                }
            }
            if (childNode != null && childNode.isObject()) {
                // The child gets its own extended copy of the path, so siblings never share or
                // change one array.
                find(childNode, key, value, resultPaths, clone(parentPath, fieldName));
            }
        }
    }

    /**
     * Returns a new array of source followed by addStrings, so ["a"] plus "b" gives ["a","b"], and
     * source is left unchanged.
     */
    private static String[] clone(String[] source, String... addStrings) {
        String[] result = new String[source.length + addStrings.length];
        for (int i = 0; i < source.length; i++) {
            result[i] = source[i];
        }
        for (int i = source.length, j = 0; i < result.length; i++, j++) {
            result[i] = addStrings[j];
        }
        return result;
    }
}
