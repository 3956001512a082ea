package com.dorverix.safevault.settings;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that SettingsActivity's uninstall prevention asks for; while it is active the
 * system refuses to uninstall the app.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
