package com.zenrilin.recorder;

public class ZenrilinBase
{
  static
  {
    // NativeLib loads zenrilin_base once, when the class initializes.
    NativeLib.loadLibrary("zenrilin_base");
  }

  private static Object jniBas(int action, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, int intArg1, int intArg2, int intArg3, int intArg4)
  {
    return NativeLib.jniBas(action, arg1, arg2);
  }

  public static void sendRecord(String first, String second)
  {
    // Both strings must be present before they are passed to the native library
    if ((first == null) || (first.length() == 0) || (second == null) || (second.length() == 0))
      return;
    jniBas(1, first, second, null, null, null, null, 0, 0, 0, 0);
  }
}
