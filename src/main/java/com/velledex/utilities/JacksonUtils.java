/*
 * Converts between JSON text and Java objects or JsonNode trees using one shared, leniently
 * configured Jackson 1.x mapper. Parsing and writing failures come back as unchecked
 * RuntimeException, so callers need not handle IOException. The readXxxValue helpers pull single
 * fields out of a tree, such as one returned by readJsonObject, and fall back to a default when
 * the field is absent.
 */
package com.velledex.utilities;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public final class JacksonUtils {
    /**
     * Built once, when the class loads, by createDefaultMapper; every static method here uses it.
     */
    private static final ObjectMapper JSON_MAPPER = createDefaultMapper();

    // private constructor to prevent instantiation
    private JacksonUtils() {
    }

    /**
     * Each call returns a new mapper with the same lenient settings. JSON properties with no
     * matching Java property are ignored rather than failing. Input such as {name:'x'}, with
     * single quotes and unquoted field names, is accepted.
     */
    public static ObjectMapper createDefaultMapper() {
        ObjectMapper jsonMapper = new ObjectMapper();

        jsonMapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

        return jsonMapper;
    }

    /**
     * Any IOException from parsing or mapping becomes a RuntimeException whose message includes
     * the full input text.
     */
    public static Object deserialize(Class targetType, String JSONcontent) {
        try {
            return JSON_MAPPER.readValue(JSONcontent, targetType);
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to deserialize json content: " + JSONcontent);
        }
    }

    /**
     * The TypeReference form keeps generic element types, e.g. a list of a bean class, which a
     * plain Class cannot express.
     */
    public static Object deserialize(TypeReference typeReference, String JSONcontent) {
        try {
            return JSON_MAPPER.readValue(JSONcontent, typeReference);
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to deserialize json content: " + JSONcontent);
        }
    }


    /**
     * The default is used only when the field is absent; a field that is present is read through
     * getBooleanValue.
     */
    public static boolean readBooleanValue(JsonNode jsonNode, String name, boolean defaultValue) {
        boolean value = defaultValue;
        if (jsonNode.has(name)) { value = jsonNode.get(name).getBooleanValue(); }
        return value;
    }

    public static JsonNode readJsonObject(String JSONcontent) {
        try {
            return JSON_MAPPER.readTree(JSONcontent);
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to parse json content: " + JSONcontent);
        }
    }

    /**
     * Returns the string value for the 'name' field contained in 'jsonNode' node or
     * 'defaultValue' if such field does not exist.
     *
     * @param jsonNode     json node containing the 'name' field
     * @param name         field name to extract from 'jsonNode'
     * @param defaultValue default value in case the 'name' field does not exist
     */
    public static String readStringValue(JsonNode jsonNode, String name, String defaultValue) {
        String value = defaultValue;
        // A field that is present but not a string, including an explicit JSON null, gives null
        // rather than defaultValue.
        if (jsonNode.has(name)) {
            value = jsonNode.get(name).getTextValue();
        }
        return value;
    }

    public static String serialize(Object serializedObject) {
        // Null is rejected up front with NullPointerException. Any IOException from writing
        // becomes a RuntimeException naming the object's class.
        if (serializedObject == null) {
            throw new NullPointerException("Object to serialize is null");
        }

        String serializedContent;
        try {
            serializedContent = JSON_MAPPER.writeValueAsString(serializedObject);
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to serialize class : " + serializedObject.getClass().getName());
        }

        return serializedContent;
    }
}
