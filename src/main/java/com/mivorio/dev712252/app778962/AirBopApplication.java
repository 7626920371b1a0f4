package com.mivorio.dev712252.app778962;

import android.app.Application;

/**
 * Plain application base that MivorioApplication builds on.
 */
public class AirBopApplication extends Application {
}
