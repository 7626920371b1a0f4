/*
 * Keeps one instance, built when the nested holder class is first initialized, which the JVM does
 * once and thread-safely.
 */
package com.mivorio.dev712252.app778962;

/****************************************************************
 * Thread-safe singleton using the static holder method.
 ****************************************************************/
public final class StartupSingleton {
	
  private StartupSingleton()
  {
  }

  static final class InstanceHolder
  {
    public static final StartupSingleton INSTANCE = new StartupSingleton();
  }
}
