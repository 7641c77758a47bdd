/*
 * Parses a JSON string into an update result holding a status code, a version and a note, which
 * the getters only read. parse returns null for null, empty or malformed input, so callers must
 * check for null.
 */
package com.calbetra.agileplugin.update;

import android.util.Log;

import org.json.JSONObject;

public class PluginUpdateResult {
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_FAILURE = -2;
    public static final int RESULT_NONE = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_NEW_VERSION = 2;
    public static final int RESULT_LATEST = 3;

    private int result;
    private long version;
    private String note;

    public static PluginUpdateResult parse(String jsonData) {
        if (jsonData == null || "".equals(jsonData)) {
            return null;
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            PluginUpdateResult result = new PluginUpdateResult();
            // Missing keys take defaults: result RESULT_NONE, version 0, and an empty note.
            result.result = jsonObj.optInt("result", RESULT_NONE);
            result.version = jsonObj.optLong("version", 0);
            result.note = jsonObj.optString("note", "");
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
