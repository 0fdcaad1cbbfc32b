package com.quanorix.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Calls into the loaded plugin's classes by name. A null receiver means a static member. */
public class ReflectUtils {

    /** Calls the method with exactly these parameter types, declared in cls or a superclass. */
    public static Object invokeMethod(Class<?> cls, Object receiver, String name, Class<?>[] paramTypes,
                                      Object[] args) throws Exception {
        // Walks from cls up to Object so that inherited non-public methods are found too.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, paramTypes);
                method.setAccessible(true);
                return method.invoke(receiver, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Thrown only when no class in the chain declares that exact signature.
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    /** Calls the method of that name that takes as many parameters as args holds. */
    public static Object invoke(Class<?> cls, Object receiver, String name, Object[] args) throws Exception {
        // The first method with a matching name and parameter count wins, with cls searched before
        // its superclasses. Overloads with the same count are not told apart, since
        // getDeclaredMethods has no fixed order.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // args must not be null; a method without parameters needs an empty array.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(receiver, args);
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    public static Object getField(Class<?> cls, Object receiver, String name) throws Exception {
        // Only cls itself is searched, unlike the method lookups, so an inherited field throws
        // NoSuchFieldException.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(receiver);
    }
}
