/*
 * One static call creates the settings through the type's no-argument constructor and reads the
 * asset properties. It then walks the type's public fields and assigns each one that has a key of
 * the same name.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.Context;
import android.util.Log;

import com.ixtenix.talkingfriends.china.PreferencesBase;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Creates the billing settings and fills their public fields by name from assets/billing.properties.
 * A missing file or key keeps the field's default.
 */
public class BillingConfigurator {

	private static final String TAG = BillingConfigurator.class.getName();
	private static final String CONFIG_FILE = "billing.properties";

	public static <T extends PreferencesBase> T setUpBillingPreferences(Context context, Class<T> type) {
		T preferences;
		try {
			// A type that cannot be instantiated, such as one without an accessible no-argument
			// constructor, fails the whole call with IllegalArgumentException.
			preferences = type.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create " + type.getName(), e);
		}
		Properties properties = new Properties();
		try {
			InputStream in = context.getAssets().open(CONFIG_FILE);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "No " + CONFIG_FILE + ", billing keeps its defaults");
		}
		// Only boolean and String fields are set, with values trimmed. For booleans, any text
		// other than true, ignoring case, gives false, so "yes" gives false.
		for (Field field : type.getFields()) {
			String value = properties.getProperty(field.getName());
			if (value == null) {
				continue;
			}
			try {
				if (field.getType() == boolean.class) {
					field.setBoolean(preferences, Boolean.parseBoolean(value.trim()));
				} else if (field.getType() == String.class) {
					field.set(preferences, value.trim());
				}
			} catch (IllegalAccessException e) {
				Log.w(TAG, "Cannot set " + field.getName());
			}
		}
		return preferences;
	}
}
