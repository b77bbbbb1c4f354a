/*
 * Loads key-value settings from the bundled asset app.properties and reads this package's version
 * name and code, once, in the constructor. Later lookups only read what was stored then. If the
 * asset is missing or unreadable, the Properties stay empty and property() returns null.
 */
package mobi.obvalia.android.common.appsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.util.Properties;

public class ApplicationMetaDataHelper {

    private String versionName = "unknown";
    private int versionCode = 0;
    private Properties properties = new Properties();

    public ApplicationMetaDataHelper(Context ctx) {
        // Any exception while opening or loading the asset is swallowed, so construction does not
        // fail.
        try (InputStream inputStream = ctx.getAssets().open("app.properties")) {
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (Exception e) {
        }

        PackageInfo packageInfo = getPackageInfo(ctx);
        // A null package info leaves the defaults "unknown" and 0 in place.
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }
    }

    public String property(String key) {
        return getProperties().getProperty(key);
    }

    public String versionName() {
        return versionName;
    }

    public Properties getProperties() {
        return properties;
    }

    public static PackageInfo getPackageInfo(Context ctx) {
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }
}
