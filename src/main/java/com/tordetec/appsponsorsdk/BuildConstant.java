package com.tordetec.appsponsorsdk;

public class BuildConstant {
	// This is a release build: debug logging and the forced video playback stay off.
	public static final boolean isDebugBuild = false;
}
