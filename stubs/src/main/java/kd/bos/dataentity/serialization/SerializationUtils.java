// Stand-in for the host platform's serialization helpers (JSON via fastjson, Base64 via Java serialization).
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

public final class SerializationUtils {
    /** Values of untyped (Object) members come back as plain maps and lists, as the host's JSON reader gives them. */
    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        CONFIG.putDeserializer(Object.class, new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                return (T) plain(parser.parse(fieldName));
            }

            @Override
            public int getFastMatchToken() {
                return JSONToken.LBRACE;
            }
        });
    }

    private SerializationUtils() {
    }

    private static Object plain(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                l.add(plain(o));
            }
            return l;
        }
        return v;
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return json == null ? null : JSON.parseObject(json, cls, CONFIG);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return json == null ? null : JSON.parseArray(json, cls);
    }

    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize " + (obj == null ? null : obj.getClass().getName()), e);
        }
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot deserialize value", e);
        }
    }
}
