package com.ibm.team.filesystem.service.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The plug-in's translatable strings, read from messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.filesystem.service.internal.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A key that is not in the bundle comes back as !key!, so a missing string shows without
	 * failing the operation.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
