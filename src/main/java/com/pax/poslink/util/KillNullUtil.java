/*
 * Walks an object graph by reflection, turning null String fields into empty strings. An
 * identity-keyed visited map stops cycles and repeat visits, and only lists and classes under
 * com.pax.poslink. are entered.
 */
package com.pax.poslink.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces every null String field of a request, and of the request's own nested objects and
 * lists, with an empty string, so that packers can append the fields without null checks.
 */
public class KillNullUtil {

    public static void killNull(Object object) throws IllegalAccessException {
        killNull(object, new IdentityHashMap<Object, Boolean>());
    }

    private static void killNull(Object object, Map<Object, Boolean> visited) throws IllegalAccessException {
        if (object == null || visited.containsKey(object)) {
            return;
        }
        visited.put(object, Boolean.TRUE);
        // Any List is entered element by element, whatever package its class is in.
        if (object instanceof List) {
            for (Object item : (List<?>) object) {
                killNull(item, visited);
            }
            return;
        }
        // Other types, such as String, maps, arrays and boxed numbers, stop here.
        if (!object.getClass().getName().startsWith("com.pax.poslink.")) {
            return;
        }
        // Fields declared in superclasses are included; static, final and synthetic fields are
        // never changed.
        for (Class<?> cls = object.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) {
                    continue;
                }
                // Needed to read and write private fields.
                field.setAccessible(true);
                Object value = field.get(object);
                if (field.getType() == String.class) {
                    if (value == null) {
                        field.set(object, "");
                    }
                } else if (!field.getType().isPrimitive() && !field.getType().isEnum()) {
                    // A null reference returns at once in the recursive call.
                    killNull(value, visited);
                }
            }
        }
    }
}
