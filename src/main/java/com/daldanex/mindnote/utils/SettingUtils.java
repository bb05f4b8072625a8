/*
 * Saves and loads every public static field of a settings class through shared preferences. The
 * preferences file is named after the class's simple name, and each key is the field's name.
 * Supported types are boolean, int, long, float, String and HashSet. Any other public static type
 * throws IllegalArgumentException, and fields that are not public or not static are ignored.
 */
package com.daldanex.mindnote.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;

public class SettingUtils {
    public static void loadAllSetting(Context context, Class settingClass) throws IllegalAccessException {
        Field[] fields = settingClass.getDeclaredFields();
        SharedPreferences sp = context.getSharedPreferences(settingClass.getSimpleName(), Context.MODE_PRIVATE);
        for (Field field: fields){
            if(Modifier.isStatic(field.getModifiers())&&Modifier.isPublic(field.getModifiers())) {
                if(field.getType() == boolean.class) {
                    // Each field's current value is the default, so a key that was never saved
                    // keeps the value from code. For example, editorFontSize stays 16 on a first
                    // run.
                    field.set(null,sp.getBoolean(field.getName(), field.getBoolean(null)));
                }else if(field.getType() == int.class) {
                    field.set(null,sp.getInt(field.getName(), field.getInt(null)));
                }else if(field.getType() == long.class){
                    field.set(null,sp.getLong(field.getName(), field.getLong(null)));
                }else if(field.getType() == float.class){
                    field.set(null,sp.getFloat(field.getName(), field.getFloat(null)));
                }else if(field.getType() == String.class) {
                    // A null String field gives a null default, so it stays null until a value is
                    // saved.
                    field.set(null,sp.getString(field.getName(), field.get(null)==null?null:field.get(null).toString()));
                }else if(field.getType() == HashSet.class){
                    // The stored set is copied into a new HashSet, so the field never holds the
                    // preferences' own instance. A missing key loads as an empty set.
                    field.set(null, new HashSet<>(sp.getStringSet(field.getName(), new HashSet<>())));
                }else{
                    throw new IllegalArgumentException("Invalid member "+ field.getName() + " with type "+ field.getType().getSimpleName());
                }
            }
        }
    }


    public static void saveAllSetting(Context context, Class settingClass) throws IllegalAccessException {
        Field[] fields = settingClass.getDeclaredFields();
        SharedPreferences sp = context.getSharedPreferences(settingClass.getSimpleName(), Context.MODE_PRIVATE);
        // All fields go through one editor, so a type error partway through the loop means apply
        // is never reached and nothing is saved.
        SharedPreferences.Editor editor = sp.edit();
        for (Field field: fields){
            if(Modifier.isStatic(field.getModifiers())&&Modifier.isPublic(field.getModifiers())) {
                if(field.getType() == boolean.class) {
                    editor.putBoolean(field.getName(), field.getBoolean(null));
                }else if(field.getType() == int.class) {
                    editor.putInt(field.getName(), field.getInt(null));
                }else if(field.getType() == long.class){
                    editor.putLong(field.getName(), field.getLong(null));
                }else if(field.getType() == float.class){
                    editor.putFloat(field.getName(), field.getFloat(null));
                }else if(field.getType() == String.class) {
                    editor.putString(field.getName(),field.get(null)==null?null:field.get(null).toString());
                }else if(field.getType() == HashSet.class) {
                    editor.putStringSet(field.getName(),(HashSet<String>) field.get(null));
                }else{
                    throw new IllegalArgumentException("Invalid member "+ field.getName() + " with type "+ field.getType().getSimpleName());
                }
            }
        }
        // apply writes to memory at once and to disk in the background.
        editor.apply();
    }
}
