/*
 * Stand-in for the Cocos2d-x engine's Lua bridge, which is not rebuilt here: there is no Lua to
 * call, so each call is logged and answered with 0.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        // Logs and returns 0 instead of calling the Lua global function.
        Log.i("Cocos2dxLuaJavaBridge", luaFunctionName + " " + value);
        return 0;
    }
}
