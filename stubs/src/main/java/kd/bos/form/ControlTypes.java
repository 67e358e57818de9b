// Stand-in for the host platform's control-type serializer: an object to JSON text that names its class, and back.
package kd.bos.form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Round-trips any Serializable object by Java serialization, Base64-encoded in a JSON data field;
 * reading ignores _Type_ except in its error message, and failures become
 * IllegalArgumentException.
 */
public final class ControlTypes {

    private ControlTypes() {
    }

    /** {"_Type_": class name, "data": the object's serialized form (Base64)}. */
    public static String toJsonString(Object obj) {
        if (!(obj instanceof Serializable)) {
            throw new IllegalArgumentException("not serializable: " + obj);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize " + obj, e);
        }
        JSONObject json = new JSONObject(true);
        json.put("_Type_", obj.getClass().getName());
        json.put("data", Base64.getEncoder().encodeToString(bos.toByteArray()));
        return json.toJSONString();
    }

    public static Object fromJsonStringToObj(String json) {
        JSONObject j = JSON.parseObject(json);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(j.getString("data"))))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot read " + j.getString("_Type_"), e);
        }
    }
}
