package com.weltavik.sdfasfawetqads;

/**
 * What a playlist manager is doing or last did. The managers store the name in SharedPreferences,
 * so a constant must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
