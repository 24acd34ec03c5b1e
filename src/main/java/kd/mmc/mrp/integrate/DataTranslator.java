/*
 * Turns a value (in practice a HashMap of DynamicObject field values, including referenced
 * DynamicObjects) into text for the run cache and back. The text is the Java serialisation of the
 * value in Base64, so every value comes back with its Java type.
 */
package kd.mmc.mrp.integrate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class DataTranslator {

    public DataTranslator() {
    }

    public String serialize(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize " + value.getClass().getName(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public <T> T deserialize(String text, Class<T> type) {
        byte[] bytes = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot deserialize a " + type.getName(), e);
        }
    }
}
