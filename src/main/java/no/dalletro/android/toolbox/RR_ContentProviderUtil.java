package no.dalletro.android.toolbox;

import android.content.ContentValues;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Reflection-based conversion of objects into ContentValues.
 */
public class RR_ContentProviderUtil {



    /** Convert public member vars to ContentValues.
     * You can use this method as a prototype you can copy and modify to suit your needs.
     *
     * @param object Object of any type, with public members.
     * @return ContentValues of object
     * @throws IllegalAccessException
     */
    public static ContentValues toContentValues(Object object) throws IllegalAccessException {
        ContentValues values = new ContentValues();

        Class threadType = object.getClass();

        // getFields returns only public fields, inherited ones included; private fields are
        // skipped.
        Field[] fields = threadType.getFields();

        for (Field f:fields) {
            Object childObject = f.get(object);
            Object value = childObject;

            // Boxed primitives and strings are stored as their toString text, so a column receives
            // "3" rather than 3.
            if ((value instanceof Double)
                    || (value instanceof Integer)
                    || (value instanceof String)
                    || (value instanceof Boolean)
                    || (value instanceof Long)
                    || (value instanceof Float)
                    || (value instanceof Short)
                    ){
                values.put(f.getName(), value.toString());
                Log.d("CVLOOP", f.getName() + ":" + value.toString());
            }
            else if (value instanceof Date ) {
                // A new formatter per value, since SimpleDateFormat is not thread-safe; default
                // time zone applies.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = (Date)value;

                values.put(f.getName(), dateFormat.format(date));
            }
            //todo: support ContentValues values?

        }
        return values;
    }
}
