package com.meldelin.helper;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;

public class ReflectionHelper
{
    private static final String TAG = ReflectionHelper.class.getSimpleName();

    /**
     * Reads a field, private ones included, declared by the object's class or a superclass.
     * @return the value, or null when the object has no such field
     */
    public static Object getFieldValue(Object object, String fieldName)
    {
        if (object == null)
            return null;
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e)
            {
                // Look further up the hierarchy
            } catch (IllegalAccessException e)
            {
                Crashlytics.log(Log.ERROR, TAG, "getFieldValue: Cannot read " + fieldName + ": " + e.getMessage());
                return null;
            }
        }
        Crashlytics.log(Log.WARN, TAG, "getFieldValue: No field " + fieldName + " in " + object.getClass().getName());
        return null;
    }
}
