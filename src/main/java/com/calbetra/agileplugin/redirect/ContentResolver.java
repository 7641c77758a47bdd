/*
 * Wraps ContentResolver calls made from plugin code so that a uri can first be rewritten by the
 * host. Most wrappers pass the uri through convertUri, which asks the host method
 * "content_resolver_uri_convert" with the plugin name, then call the real resolver with the other
 * arguments untouched. openInputStream skips the conversion. In plugin mode it opens
 * android.resource and file uris itself, using getResourceId to pick either the plugin's Resources
 * or another package's.
 */
package com.calbetra.agileplugin.redirect;

import android.app.Application;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class ContentResolver {

    // Lets the host map the plugin's uri; keeps the original when the host returns nothing.
    private static Uri convertUri(Uri uri) {
        // Before Redirect.init the plugin info map is null, so there is no bridge, the host call
        // returns null and the uri comes back as given.
        Uri convertedUri = (Uri) Redirect.invokeHostMethod("content_resolver_uri_convert", Redirect.getPluginName(), uri);
        if (convertedUri == null) {
            return uri;
        }
        return convertedUri;
    }


    /**
     * Pairs the Resources to read from with the resource id found in them. getResourceId only
     * returns one holding a nonzero id.
     */
    static class OpenResourceIdResult {
        Resources r;
        int id;
    }

    public static Cursor query(android.content.ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Query, insert, delete and update log both the incoming and the converted uri at error
        // level under the "APlugin" tag, which makes any host rewrite visible in the log.
        Log.e("APlugin", "content provider query uri: " + uri);
        Uri convertUri = convertUri(uri);
        Log.e("APlugin", "content provider query convert uri: " + convertUri);
        return resolver.query(convertUri, projection, selection, selectionArgs, sortOrder);
    }

    public static String getType(android.content.ContentResolver resolver, Uri uri) {
        return resolver.getType(convertUri(uri));
    }

    public static Uri insert(android.content.ContentResolver resolver, Uri url, ContentValues values) {
        Log.e("APlugin", "content provider insert uri: " + url);
        Uri convertUri = convertUri(url);
        Log.e("APlugin", "content provider insert convert uri: " + convertUri);
        return resolver.insert(convertUri, values);
    }

    public static int delete(android.content.ContentResolver resolver, Uri uri, String where, String[] selectionArgs) {
        Log.e("APlugin", "content provider delete uri: " + uri);
        Uri convertUri = convertUri(uri);
        Log.e("APlugin", "content provider delete convert uri: " + convertUri);
        return resolver.delete(convertUri, where, selectionArgs);
    }

    public static int update(android.content.ContentResolver resolver, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        Log.e("APlugin", "content provider update uri: " + uri);
        Uri convertUri = convertUri(uri);
        Log.e("APlugin", "content provider update convert uri: " + convertUri);
        return resolver.update(convertUri, values, where, selectionArgs);
    }

    public static String[] getStreamTypes(android.content.ContentResolver resolver, Uri url, String mimeTypeFilter) {
        return resolver.getStreamTypes(convertUri(url), mimeTypeFilter);
    }

    public static void notifyChange(android.content.ContentResolver resolver, Uri uri, ContentObserver observer) {
        resolver.notifyChange(convertUri(uri), observer);
    }

    public static void notifyChange(android.content.ContentResolver resolver, Uri uri, ContentObserver observer, boolean syncToNetwork) {
        resolver.notifyChange(convertUri(uri), observer, syncToNetwork);
    }

    public static void startSync(android.content.ContentResolver resolver, Uri uri, Bundle extras) {
        resolver.startSync(convertUri(uri), extras);
    }

    public static void cancelSync(android.content.ContentResolver resolver, Uri uri) {
        resolver.cancelSync(convertUri(uri));
    }

    public static InputStream openInputStream(android.content.ContentResolver resolver, Uri uri) throws Exception {
        // This is the only wrapper that checks plugin mode, and none of its branches converts the
        // uri.
        if (!Redirect.isPluginMode()) {
            return resolver.openInputStream(uri);
        }
        String scheme = uri.getScheme();
        if (android.content.ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            OpenResourceIdResult r = getResourceId(uri);
            try {
                // openRawResource reports a missing id with Resources.NotFoundException, which is
                // rethrown as FileNotFoundException, the type ContentResolver.openInputStream
                // uses.
                return r.r.openRawResource(r.id);
            } catch (Resources.NotFoundException ex) {
                throw new FileNotFoundException("Resource does not exist: " + uri);
            }
        } else if (android.content.ContentResolver.SCHEME_FILE.equals(scheme)) {
            // A file uri is read straight from its path, so FileInputStream throws
            // FileNotFoundException when the file is missing.
            return new FileInputStream(uri.getPath());
        } else {
            // Content and any other scheme go to the real resolver with the original uri.
            return resolver.openInputStream(uri);
        }
    }

    // Resolves an android.resource uri to its Resources and id; the plugin's own package uses the plugin resources.
    private static OpenResourceIdResult getResourceId(Uri uri) throws FileNotFoundException {
        int id = 0;
        String authority = uri.getAuthority();
        if (authority == null || "".equals(authority)) {
            throw new FileNotFoundException("No authority: " + uri);
        }
        Resources r;
        Application application = Redirect.getHostApplication();
        // Both the host's package name and the plugin's package name resolve to the Resources held
        // by Redirect. Any other authority loads that package's Resources through the host
        // PackageManager.
        if (authority.equals(application.getPackageName()) || authority.equals(Redirect.getPackageInfo().packageName)) {
            r = Redirect.getResources();
        } else {
            try {
                android.content.pm.PackageManager pm = application.getPackageManager();
                r = pm.getResourcesForApplication(authority);
            } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
                throw new FileNotFoundException("No package found for authority: " + uri);
            }
        }
        List<String> path = uri.getPathSegments();
        if (path == null) {
            throw new FileNotFoundException("No path: " + uri);
        }
        int len = path.size();
        if (len == 1) {
            try {
                id = Integer.parseInt(path.get(0));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException("Single path segment is not a resource ID: " + uri);
            }
        } else if (len == 2) {
            // The authority is passed as the package to search, even when r is the plugin's
            // Resources.
            id = r.getIdentifier(path.get(1), path.get(0), authority);
        } else {
            throw new FileNotFoundException("More than two path segments: " + uri);
        }
        // getIdentifier returns 0 when nothing matches, so both a failed name lookup and a literal
        // "0" segment end here.
        if (id == 0) {
            throw new FileNotFoundException("No resource found for: " + uri);
        }
        OpenResourceIdResult res = new OpenResourceIdResult();
        res.r = r;
        res.id = id;
        return res;
    }

}
