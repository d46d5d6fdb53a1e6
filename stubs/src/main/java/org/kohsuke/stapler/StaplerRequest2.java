/*
 * Stand-in for Stapler's org.kohsuke.stapler.StaplerRequest2: an HTTP request built from a method
 * and a query string, and the binding of form JSON onto objects: @DataBoundSetter methods for the
 * keys present, nested objects through their @DataBoundConstructor and setters, with conversion to
 * numbers, booleans, enums, Secret and lists.
 */
package org.kohsuke.stapler;

import hudson.util.Secret;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class StaplerRequest2 {

    private final String method;
    private final String queryString;
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();

    /** A request with parameters from {@code queryString} (a=1&b=2, URL-encoded), which may be null. */
    public StaplerRequest2(String method, String queryString) {
        this.method = method;
        this.queryString = queryString == null || queryString.isEmpty() ? null : queryString;
        if (this.queryString != null) {
            for (String pair : this.queryString.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                parameters.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
    }

    public String getMethod() {
        return method;
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * Parameters come only from the query string, so a form-encoded POST body adds none, whereas a
     * servlet request also reads parameters from such a body.
     */
    public String getParameter(String name) {
        List<String> v = parameters.get(name);
        return v == null ? null : v.get(0);
    }

    public String[] getParameterValues(String name) {
        List<String> v = parameters.get(name);
        return v == null ? null : v.toArray(new String[0]);
    }

    /** Calls the @DataBoundSetter of {@code bean} for every key of {@code json} that has one. */
    public void bindJSON(Object bean, JSONObject json) {
        for (Method m : bean.getClass().getMethods()) {
            if (!m.isAnnotationPresent(DataBoundSetter.class) || m.getParameterCount() != 1
                    || !m.getName().startsWith("set")) {
                continue;
            }
            String key = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
            if (json.has(key)) {
                invoke(() -> m.invoke(bean, convert(m.getGenericParameterTypes()[0], json.get(key))));
            }
        }
    }

    private Object convert(Type type, Object v) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType p ? p.getRawType() : type);
        if (v == null || v instanceof JSONNull) {
            return raw == boolean.class ? Boolean.FALSE : raw == int.class ? Integer.valueOf(0) : null;
        }
        if (List.class.isAssignableFrom(raw)) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> out = new ArrayList<>();
            for (Object item : v instanceof JSONArray a ? a : List.of(v)) {
                out.add(convert(element, item));
            }
            return out;
        }
        String s = v.toString().trim();
        if (raw == String.class) {
            return v.toString();
        } else if (raw == int.class || raw == Integer.class) {
            return v instanceof Number n ? n.intValue() : Integer.parseInt(s);
        } else if (raw == boolean.class || raw == Boolean.class) {
            return v instanceof Boolean b ? b : Boolean.parseBoolean(s);
        } else if (raw.isEnum()) {
            return enumValue(raw, s);
        } else if (raw == Secret.class) {
            return Secret.fromString(v.toString());
        } else if (v instanceof JSONObject o) {
            // The declared type is always the one built, whereas Stapler can instead build a
            // subclass named in the JSON by a stapler-class or $class key.
            return newInstance(raw, o);
        }
        // Any other target type throws here, such as long, double or a bare Object, although
        // Stapler converts such values.
        throw new IllegalArgumentException("Cannot bind " + raw.getName() + " from " + s);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    /** Builds an object through its @DataBoundConstructor, then its setters. */
    private Object newInstance(Class<?> type, JSONObject json) {
        for (Constructor<?> c : type.getConstructors()) {
            if (c.isAnnotationPresent(DataBoundConstructor.class)) {
                Parameter[] params = c.getParameters();
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    args[i] = convert(params[i].getParameterizedType(), json.opt(params[i].getName()));
                }
                Object bean = invoke(() -> c.newInstance(args));
                bindJSON(bean, json);
                return bean;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no @DataBoundConstructor");
    }

    private interface Reflective {
        Object call() throws ReflectiveOperationException;
    }

    /** Runs a reflective call, rethrowing what the called code threw. */
    private static Object invoke(Reflective r) {
        try {
            return r.call();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
