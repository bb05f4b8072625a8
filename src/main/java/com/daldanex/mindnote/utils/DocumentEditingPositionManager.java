/*
 * Remembers one int per note in a private preferences file, keyed by the note's file name. A note
 * with no entry reads as 0. MainActivity removes the entry when it deletes a note, so no stale key
 * is left.
 */
package com.daldanex.mindnote.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DocumentEditingPositionManager {
    private static SharedPreferences getSp(Context context){
        return context.getSharedPreferences("document_positions", Context.MODE_PRIVATE);
    }

    public static int getDocumentPosition(Context context, DocumentManager.DocumentInfo documentInfo){
        return getSp(context).getInt(documentInfo.fileName, 0);
    }

    public static void setDocumentPosition(Context context, DocumentManager.DocumentInfo documentInfo, int position){
        getSp(context).edit().putInt(documentInfo.fileName, position).apply();
    }

    public static void removeDocumentPosition(Context context, DocumentManager.DocumentInfo documentInfo){
        getSp(context).edit().remove(documentInfo.fileName).apply();
    }
}
