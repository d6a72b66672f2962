/*
 * Calls methods by name through reflection, for platform methods that not every device has. Load
 * calls the static method of the named class, or the method of the target when no class is named,
 * and throws on any failure; invokeTargetMethod does the same on a target and returns null instead.
 * A method is chosen among the public ones by name and by parameters that take the arguments, a
 * boxed argument fitting a primitive parameter.
 */
package com.talletia.powersavemode.common.utils;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

public class LoadMethodEx {

    public static Object Load(String className, Object target, String methodName, Object[] params)
            throws Exception {
        Class<?> cls = className != null ? Class.forName(className) : target.getClass();
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(methodName) && fits(method.getParameterTypes(), params)) {
                return method.invoke(className != null ? null : target, params);
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName);
    }

    public static Object invokeTargetMethod(Object target, String methodName, Object[] params) {
        try {
            return Load(null, target, methodName, params);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isClassMethodExist(Class<?> cls, String methodName, Class<?>[] parameterTypes) {
        try {
            cls.getMethod(methodName, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static boolean fits(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (params[i] == null ? types[i].isPrimitive()
                    : !MethodType.methodType(types[i]).wrap().returnType().isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }
}
