/*
 * Provides helpers for config keys of the form "section | sub | leaf" and for turning XML into
 * JSON. trimKeys splits such a key into a trimmed path. The recursive find, delete, update, add
 * and get helpers then walk nested JsonObjects using a 1-based level, where level n addresses path
 * element n-1, so callers start at level 1. Every intermediate section must already exist and hold
 * a JsonObject. The xpath and generateJSON helpers select XML nodes and convert them into nested
 * JSON with "#text", "#comment" and "@attribute" keys.
 */
package io.milerix.platform.config.core.util;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CoreUtil {

    private static final Logger logger = LoggerFactory.getLogger(CoreUtil.class);

    public static String getApiPrefix() {
        return "/api/v1";
    }

    public static ArrayList<String> trimKeys(final String key) {
        // The pipe is quoted because it means alternation in a regex. "server | port" gives
        // ["server", "port"]. split drops trailing empty pieces, so "a|" gives ["a"], while "a||b"
        // keeps an empty middle element.
        ArrayList<String> keyPath = new ArrayList<>(Arrays.asList(key.split(Pattern.quote("|"))));
        for (int i = 0; i < keyPath.size(); i++) {
            keyPath.set(i, keyPath.get(i).trim());
        }
        return keyPath;
    }

    /**
     * For ["a","b"] starting at level 1: "a" exists and 1 < 2, so it recurses into a's value at
     * level 2, where 2 is not below 2, and the answer is whether that object has "b". A missing
     * section returns false rather than throwing, but a section that is not an object fails the
     * cast.
     */
    public static boolean findKeyJson(ArrayList<String> keyPath, int level, JsonObject fileJson) {
        if ((level < keyPath.size() && (fileJson.containsKey(keyPath.get(level - 1))))) {
            return findKeyJson(keyPath, level + 1, (JsonObject) fileJson.getValue(keyPath.get(level - 1)));
        } else if (level < keyPath.size()) {
            return false;
        } else {
            return fileJson.containsKey(keyPath.get(level - 1));
        }
    }

    /**
     * Removes the leaf in place from the caller's object. A missing section and a missing leaf
     * both throw IOException, with different messages.
     */
    public static void deleteJsonKey(ArrayList<String> keyPath, int level, JsonObject fileJson) throws Exception {
        if (level < keyPath.size()) {
            if (!fileJson.containsKey(keyPath.get(level - 1)))
                throw new IOException("Section specified in key does not exist");
            deleteJsonKey(keyPath, level + 1, (JsonObject) fileJson.getValue(keyPath.get(level - 1)));
        } else {
            if (!(fileJson.containsKey(keyPath.get(level - 1)))) throw new IOException("Invalid Key");
            fileJson.remove(keyPath.get(level - 1));
        }
    }

    /**
     * Unlike addJsonKey, the leaf must already exist, and the errors here are plain Exceptions,
     * not IOExceptions. The new value replaces the old one in place.
     */
    public static void updateJsonValue(ArrayList<String> keyPath, Object value, int level, JsonObject fileJson) throws Exception {
        Object object;
        if (level < keyPath.size()) {
            if (!fileJson.containsKey(keyPath.get(level - 1)))
                throw new Exception("Section specified in key does not exist");
            object = fileJson.getValue(keyPath.get(level - 1));
            updateJsonValue(keyPath, value, level + 1, (JsonObject) object);
        } else {
            if (!fileJson.containsKey(keyPath.get(level - 1))) throw new Exception("Invalid Key");
            fileJson.remove(keyPath.get(level - 1));
            fileJson.put(keyPath.get(level - 1), value);
        }
    }

    /**
     * Sections are never created: adding ["a","b"] when "a" is absent fails. A leaf that already
     * exists is rejected, so add cannot overwrite; updateJsonValue handles that case.
     */
    public static void addJsonKey(final ArrayList<String> keyPath, Object value, int level, JsonObject fileJson) throws Exception {
        if (level < keyPath.size()) {
            if (!fileJson.containsKey(keyPath.get(level - 1)))
                throw new IOException("Section specified in key does not exist");
            addJsonKey(keyPath, value, level + 1, (JsonObject) fileJson.getJsonObject(keyPath.get(level - 1)));
        } else {
            if (fileJson.containsKey(keyPath.get(level - 1)))
                throw new IOException("Key already present in file");
            fileJson.put(keyPath.get(level - 1), value);
        }
    }

    /**
     * Missing sections and missing leaves both report "Invalid Key", so callers cannot tell which
     * level was absent.
     */
    public static Object getJsonValue(ArrayList<String> keyPath, int level, JsonObject jsonObject) throws Exception {
        Object object;
        if (level < keyPath.size()) {
            if (!jsonObject.containsKey(keyPath.get(level - 1))) throw new Exception("Invalid Key");
            object = getJsonValue(keyPath, level + 1, (JsonObject) jsonObject.getJsonObject(keyPath.get(level - 1)));
        } else {
            if (!jsonObject.containsKey(keyPath.get(level - 1))) throw new Exception("Invalid Key");
            object = jsonObject.getValue(keyPath.get(level - 1));
        }
        return object;
    }

    /**
     * When i is 1 and the value is an object, every field must be a String; an empty object
     * passes. In every other case the value itself must be a String. For example,
     * {"value":{"x":"1","y":2}} with i = 1 fails because 2 is not a String.
     */
    public static boolean checkAddObjectValidity(JsonObject json, int i) {
        if (i == 1 && json.getValue("value") instanceof JsonObject) {
            JsonObject value = json.getJsonObject("value");
            boolean isValueString = true;
            for (String key : value.fieldNames()) {
                if (!(value.getValue(key) instanceof String)) {
                    isValueString = false;
                }
            }
            return isValueString;
        } else {
            return (json.getValue("value") instanceof String);
        }
    }

    // Get Nodes based on xpath key
    public static NodeList xpath(String contentPath, Document xmlFile) throws Exception {
        // The expression is compiled on every call. It is evaluated as a NODESET, so an expression
        // that does not select nodes fails evaluation with an exception.
        XPath xpath = XPathFactory.newInstance().newXPath();
        XPathExpression expression = xpath.compile(contentPath);
        Object result = expression.evaluate(xmlFile, XPathConstants.NODESET);
        return (NodeList) result;
    }

    // Generate JSON based on xpath
    public static JsonObject generateJSON(NodeList nodes) {
        // Given a list holding <a x="1"><b>t</b><b>u</b></a>, the result is
        // {"a":{"b":[{"#text":"t"},{"#text":"u"}],"@x":"1"}}. Repeated element names collapse into
        // an array in document order, and several non-blank text nodes become an array under
        // "#text". Text is kept untrimmed; trimming is only used to skip whitespace-only nodes.
        JsonObject json = new JsonObject();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeName().equals("#text")) {
                if (!nodes.item(i).getNodeValue().trim().isEmpty()) {
                    if (json.containsKey("#text")) {
                        final Object textObject = json.getValue("#text");
                        if(textObject instanceof JsonArray) {
                            JsonArray oldTextArray = (JsonArray) textObject;
                            oldTextArray.add(nodes.item(i).getNodeValue());
                            json.put("#text", oldTextArray);
                        } else {
                            JsonArray newTextArray = new JsonArray();
                            newTextArray.add(textObject);
                            newTextArray.add(nodes.item(i).getNodeValue());
                            json.put("#text", newTextArray);
                        }
                    } else {
                        json.put("#text", nodes.item(i).getNodeValue());
                    }
                }
            } else if (nodes.item(i).getNodeName().equals("#comment")) {
                if (!nodes.item(i).getNodeValue().trim().isEmpty()) {
                    if (json.containsKey("#comment")) {
                        // Several comments are joined into one string with no separator, unlike
                        // text nodes, which become an array.
                        json.put("#comment", json.getValue("#comment").toString() + nodes.item(i).getNodeValue());
                    }
                    else {
                        json.put("#comment", nodes.item(i).getNodeValue());
                    }
                }
            } else {
                if (json.containsKey(nodes.item(i).getNodeName())) {
                    if (json.getValue(nodes.item(i).getNodeName()) instanceof JsonArray) {
                        JsonArray jsonArray = json.getJsonArray(nodes.item(i).getNodeName());
                        JsonObject childJson = generateJSON(nodes.item(i).getChildNodes());
                        jsonArray.add(addAttributes(nodes.item(i), childJson));
                        json.remove(nodes.item(i).getNodeName());
                        json.put(nodes.item(i).getNodeName(), jsonArray);
                    } else {
                        // A second element with the same name turns the single stored value into a
                        // two-item array; later repeats take the branch above and are appended to
                        // it.
                        JsonArray jsonArray = new JsonArray();
                        JsonObject childJson = generateJSON(nodes.item(i).getChildNodes());
                        jsonArray.add(json.getValue(nodes.item(i).getNodeName()));
                        jsonArray.add(addAttributes(nodes.item(i), childJson));
                        json.remove(nodes.item(i).getNodeName());
                        json.put(nodes.item(i).getNodeName(), jsonArray);
                    }
                } else {
                    JsonObject childJson = generateJSON(nodes.item(i).getChildNodes());
                    json.put(nodes.item(i).getNodeName(), addAttributes(nodes.item(i), childJson));
                }
            }

        }
        return json;
    }

    /**
     * Mutates and returns the given object, writing each attribute as "@" plus its name, so an
     * attribute replaces any existing key with that name.
     */
    public static JsonObject addAttributes(final Node node, JsonObject json){
        if (node.hasAttributes()) {
            NamedNodeMap attributes = node.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                json.put("@"+attributes.item(j).getNodeName(),attributes.item(j).getNodeValue());
            }
        }
        return json;
    }

}
