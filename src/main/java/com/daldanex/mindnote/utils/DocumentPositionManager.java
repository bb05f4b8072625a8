/*
 * Saves, reads and clears one integer position per document in private preferences, keyed by the
 * document's file name, so it survives app restarts.
 */
package com.daldanex.mindnote.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DocumentPositionManager {
    private static SharedPreferences getSp(Context context){
        return context.getSharedPreferences("document_positions", Context.MODE_PRIVATE);
    }
    /**
     * Gives 0 when nothing has been saved for this file name.
     */
    public static int getDocumentPosition(Context context, DocumentManager.DocumentInfo documentInfo){
        return getSp(context).getInt(documentInfo.fileName, 0);
    }
    public static void setDocumentPosition(Context context, DocumentManager.DocumentInfo documentInfo, int position){
        // apply() updates the in-memory value at once and writes to disk in the background.
        getSp(context).edit().putInt(documentInfo.fileName, position).apply();
    }
    public static void removeDocumentPosition(Context context, DocumentManager.DocumentInfo documentInfo){
        getSp(context).edit().remove(documentInfo.fileName).apply();
    }
}
