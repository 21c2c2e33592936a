package com.weltavik.sdfasfawetqads;

import android.app.Application;

/**
 * Stand-in for the push service's base application (AirBop). The push service is not rebuilt:
 * nothing registers for messages and nothing is sent.
 */
public class AirBopApplication extends Application {
}
