/*
 * Loads and stores a java.util.Properties file by name in the app's private files directory.
 * Loading swallows errors and yields null, while storing lets them propagate to the caller.
 */
package com.example.ezh.Utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 程序私有目录下的配置文件
 */
public class PropertiesUtil {
	/**
	 * 读取配置文件，文件不存在时返回 null
	 */
	public static Properties getNetConfigProperties(Context context, String name) {
		File file = new File(context.getFilesDir(), name);
		// A missing file and an unreadable or malformed one both yield null, so callers cannot
		// tell them apart.
		if (!file.exists()) {
			return null;
		}
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			prop.load(in);
		} catch (Exception e) {
			return null;
		}
		return prop;
	}

	public static void saveNetConfigProperties(Context context, String name, Properties prop) throws Exception {
		// Creates or overwrites the file and passes no header comment to store.
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
			prop.store(out, null);
		}
	}
}
