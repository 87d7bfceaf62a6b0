/*
 * Stand-in for the game engine's script bridge, which is not rebuilt here: instead of running the
 * script it prints it on standard output, one line prefixed "evalString: ".
 */
package com.cocos.lib;

public class CocosJavascriptJavaBridge {
	public static void evalString(String script) {
		System.out.println("evalString: " + script);
	}
}
