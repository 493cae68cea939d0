/*
 * Resolves build values when the class is first initialized, by loading the class named in
 * SETTER_CLASS_NAME and reading its static fields reflectively. Any failed read yields null. DEBUG
 * then falls back to false and VERSION_CODE to Integer.MIN_VALUE.
 */
package no.dalletro.togital.module;

import android.support.annotation.Nullable;

import java.lang.reflect.Field;

public class BuildConfigHelper {
    /**
     * This name must match the setter class exactly. If it does not, every field below falls back
     * to its default.
     */
    private static final String SETTER_CLASS_NAME = "no.dalletro.togital.app.BuildConfigSetter";

    public static final boolean DEBUG = readDebugFlag();

    public static final String APPLICATION_ID = (String) readField("APPLICATION_ID");

    public static final String BUILD_TYPE = (String) readField("BUILD_TYPE");

    public static final String FLAVOR = (String) readField("FLAVOR");

    public static final int VERSION_CODE = readVersionCode();

    public static final String VERSION_NAME = (String) readField("VERSION_NAME");


    private static boolean readDebugFlag(){
        Object object = readField("DEBUG");
        return (object != null && object instanceof Boolean) ? (boolean) object : false;
    }

    private static int readVersionCode(){
        Object object = readField("VERSION_CODE");
        // Integer.MIN_VALUE marks a failed read, so it can be told apart from any real version
        // code such as 36.
        return (object != null && object instanceof Integer) ? (int) object : Integer.MIN_VALUE;
    }

    // Reads a static field of BuildConfigSetter by reflection; null if it cannot be read.
    @Nullable
    private static Object readField(String fieldName){
        Object value = null;
        try {
            Class<?> classSetter = Class.forName(SETTER_CLASS_NAME);
            Field field = classSetter.getDeclaredField(fieldName);
            // setAccessible allows reading non-public fields, and get(null) works only because the
            // fields read are static.
            field.setAccessible(true);
            value = field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
