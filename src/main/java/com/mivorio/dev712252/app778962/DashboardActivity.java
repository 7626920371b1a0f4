package com.mivorio.dev712252.app778962;

/**
 * Base of screens that list the app's sections.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
