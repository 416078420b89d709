/*
 * Converts dp to pixels: dp times density, plus 0.5, truncated (10dp at 1.5 gives 15).
 */
package com.example.ezh.Utils;

import android.content.Context;

public class DipUtil {
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
