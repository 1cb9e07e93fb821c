/*
 * Reads a properties file from the app assets once, in the constructor, and answers typed lookups
 * from it. If loading fails the table is null and every getter acts as if the key were absent. The
 * overloads with a default return it for a missing key, while those without one throw
 * IllegalArgumentException carrying the key.
 */
package com.mitenia.nexturn.common;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyHelper
{
    private final static String LOG_TAG = "PropertyHelper";

    private String mName;
    private Properties mProperties;

    public PropertyHelper(AssetManager assetManager, String name) {
        mName = name;
        InputStream propertiesStream = null;
        try {
            // The asset name is the given name plus ".properties", so "app" opens
            // "app.properties".
            propertiesStream = assetManager.open(mName + ".properties");
            mProperties = new Properties();
            mProperties.load(propertiesStream);
        } catch (IOException e) {
            // A null table marks a failed load; every getter checks for it before reading.
            mProperties = null;
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream on both success and failure; an error while
            // closing is ignored.
            if (propertiesStream != null) {
                try {
                    propertiesStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean isProperty(String key) {
        return ((mProperties != null) && mProperties.containsKey(key));
    }

    public String getString(String key, String defaultValue) {
        String retval = defaultValue;
        if ((mProperties != null) && mProperties.containsKey(key)) {
            retval = mProperties.getProperty(key);
        }
        return retval;
    }

    /**
     * A failed load, a missing key or an empty value all throw, so a present but blank entry
     * counts as missing here.
     */
    public String getString(String key) {
        String retval = null;
        if ((mProperties != null) && mProperties.containsKey(key)) {
            retval = mProperties.getProperty(key);
        }
        if (!TextUtils.isEmpty(retval)) {
            return retval;
        } else {
            throw new IllegalArgumentException(key);
        }
    }

    public int getInt(String key, int defaultValue) {
        int retval = defaultValue;
        if ((mProperties != null) && mProperties.containsKey(key)) {
            String tmp = mProperties.getProperty(key);
            // The default applies only when the key is absent; a present value that is not a
            // number throws NumberFormatException.
            retval = Integer.parseInt(tmp);
        }
        return retval;
    }

    public int getInt(String key) {
        if ((mProperties != null) && mProperties.containsKey(key)) {
            String tmp = mProperties.getProperty(key);
            return Integer.parseInt(tmp);
        } else {
            throw new IllegalArgumentException(key);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean retval = defaultValue;
        if ((mProperties != null) && mProperties.containsKey(key)) {
            String tmp = mProperties.getProperty(key);
            // parseBoolean gives true only for "true" in any letter case; any other present value
            // gives false, not the default.
            retval = Boolean.parseBoolean(tmp);
        }
        return retval;
    }
}
