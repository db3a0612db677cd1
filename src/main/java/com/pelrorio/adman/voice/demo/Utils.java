package com.pelrorio.adman.voice.demo;

public class Utils {

	/**
	 * The public build is the "pub" flavor.
	 */
	public static boolean isPublic() {
		return "pub".equals(BuildConfig.FLAVOR);
	}
}
