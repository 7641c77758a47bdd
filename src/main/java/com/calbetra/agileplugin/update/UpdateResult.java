/*
 * Turns a JSON state string into a read-only holder of an update outcome code, a version and a
 * note. create returns null for null, empty or unparsable input and logs parse failures. The
 * outcome codes run from SKIP_UPDATE (-2) to RESET (3).
 */
package com.calbetra.agileplugin.update;

import android.util.Log;

import org.json.JSONObject;

public class UpdateResult {
    public static final int SKIP_UPDATE = -2;
    public static final int UPDATE_FAIL = -1;
    public static final int NO_UPDATE = 0;
    public static final int HAS_UPDATE = 1;
    public static final int ROLLBACK = 2;
    public static final int RESET = 3;

    private int result;
    private long version;
    private String note;

    public static UpdateResult create(String state) {
        if (state == null || "".equals(state)) return null;
        try {
            JSONObject obj = new JSONObject(state);
            UpdateResult result = new UpdateResult();
            // Missing keys fall back to defaults: {"version":5} gives result NO_UPDATE, version 5
            // and an empty note.
            result.result = obj.optInt("result", UpdateResult.NO_UPDATE);
            result.version = obj.optLong("version", 0);
            result.note = obj.optString("note", "");
            return result;
        } catch (Exception e) {
            Log.e("APlugin", "get plugin update result error: ", e);
            return null;
        }
    }

    public int getResult() {
        return result;
    }

    public long getVersion() {
        return version;
    }

    public String getNote() {
        return note;
    }
}
