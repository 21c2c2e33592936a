package com.weltavik.sdfasfawetqads;

/**
 * How the screens play their tracks: streamed by AudioService.
 */
public enum PlayerType {
	STREAM
}
