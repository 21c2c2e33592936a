package com.weltavik.sdfasfawetqads;

/**
 * Startup work that AndromoApplication runs once after its services are configured. This app has
 * none beyond what the application class does itself.
 */
final class AppInitializer {

	private AppInitializer() {
	}

	static void init() {
	}
}
