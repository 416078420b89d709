/*
 * Returns the context's resource display metrics, such as screen size and density.
 */
package com.example.ezh.Utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenResolutionUtil {
	public static DisplayMetrics get(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
