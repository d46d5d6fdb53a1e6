/*
 * Stand-in for Jenkins core's hudson.model.Api: the remote API of a bean, written as JSON from its
 * @Exported getters, nested @ExportedBean objects, lists and maps included.
 */
package hudson.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * Builds the JSON by hand from public Exported getters sorted by method name, ignoring Exported's
 * name and visibility, unlike Stapler's exporter.
 */
public class Api {

    private final Object bean;

    public Api(Object bean) {
        this.bean = bean;
    }

    /**
     * The request is ignored, so tree and depth parameters have no effect, unlike Jenkins, which
     * honors them when serving the bean.
     */
    public void doJson(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.getWriter().write(toJson(bean).toString());
    }

    private static JsonElement toJson(Object v) throws IOException {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof String || v instanceof Character || v instanceof Enum<?>) {
            return new JsonPrimitive(v instanceof Enum<?> e ? e.name() : v.toString());
        }
        if (v instanceof Number n) {
            return new JsonPrimitive(n);
        }
        if (v instanceof Boolean b) {
            return new JsonPrimitive(b);
        }
        if (v instanceof Map<?, ?> m) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                o.add(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof Collection<?> || v instanceof Object[]) {
            JsonArray a = new JsonArray();
            for (Object item : v instanceof Object[] arr ? Arrays.asList(arr) : (Collection<?>) v) {
                a.add(toJson(item));
            }
            return a;
        }
        if (!v.getClass().isAnnotationPresent(ExportedBean.class)) {
            return new JsonPrimitive(v.toString());
        }
        JsonObject o = new JsonObject();
        Method[] getters = v.getClass().getMethods();
        Arrays.sort(getters, Comparator.comparing(Method::getName));
        for (Method m : getters) {
            if (m.isAnnotationPresent(Exported.class) && m.getParameterCount() == 0) {
                try {
                    o.add(property(m.getName()), toJson(m.invoke(v)));
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IOException("Cannot export " + m.getName(), e);
                }
            }
        }
        return o;
    }

    /** getFoo and isFoo export as foo. */
    private static String property(String getter) {
        String p = getter.startsWith("get") ? getter.substring(3) : getter.startsWith("is") ? getter.substring(2) : getter;
        return p.isEmpty() ? getter : Character.toLowerCase(p.charAt(0)) + p.substring(1);
    }
}
