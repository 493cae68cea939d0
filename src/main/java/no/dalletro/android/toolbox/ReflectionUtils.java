package no.dalletro.android.toolbox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective method calls that swallow lookup and invocation failures.
 */
public class ReflectionUtils {

    /**
     * Attempts to invoke target's method named methodName with the given argument list.
     *
     * @param target the object to invoke the method in
     * @param methodName the name of the method to invoke
     * @param args vararg list of argument objects to method
     * @return the result of the invoked method or null if an error occurred
     */
    public static Object invokeMethod(Object target, String methodName, Object... args) {

        // Arguments must be non-null and match declared types exactly; an Integer argument will
        // not find an int parameter.
        Class[] argTypes = new Class[args.length];

        for(int i=0; i<args.length; i++) {
            argTypes[i] = args[i].getClass();
        }

        return invokeMethod(target, methodName, argTypes, args);
    }

    /**
     * Attempts to invoke target's method named methodName with the given argument list with defined/enforced argument type list(useful in case some of your arguments is null).
     *
     * @param target the object to invoke the method in.
     * @param methodName the name of the method to invoke.
     * @param argTypes list of arguments classes to find the method params to invoke.
     * @param args vararg list of argument objects to method.
     * @return the result of the invoked method or null if an error occurred
     */
    public static Object invokeMethod(Object target, String methodName, Class<?>[] argTypes, Object... args) {
        try {
            // getMethod finds only public methods, inherited ones included.
            Method method = target.getClass().getMethod(methodName, argTypes);

            // Returns null on failure, which cannot be told apart from a method that returns null.
            return method.invoke(target, args);
        }
        catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Ignore
        }
        return null;
    }

    /**
     * Attempts to invoke target's method named methodName assuming that the method has no arguments.
     *
     * @param target the object to invoke the method in.
     * @param methodName the name of the method to invoke.
     * @param defaultReturn value returned if an error occurred.
     * @return the result of the invoked method or defaultReturn if an error occurred.
     */

    public static <E> E invokeMethodOrDefault(Object target, String methodName, E defaultReturn) {
        try {
            // A null type array means a method with no parameters.
            Method method = target.getClass().getMethod(methodName, (Class[]) null);
            // Unchecked cast; a mismatched return type fails at the caller, not here.
            return (E) method.invoke(target);
        }
        catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Ignore
        }
        return defaultReturn;
    }
}
