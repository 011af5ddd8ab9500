package com.telrozo.PVRShell;

/**
 * Stand-in for the engine's own decisions: the Java side of stubs/engine.c, the stand-in for
 * libPVRShell.so. A test or run queues the codes the real engine would answer by itself and
 * reads back what the app last handed to a call ("SetAccel", "SetInt 2", "SetString 77" ...).
 */
public class EngineStub {

	static {
		System.loadLibrary("PVRShell");
	}

	/** The next call of that name answers code instead of 0. */
	public static native void queue(String call, int code);

	/** The arguments of the last such call, as text, or null if there was none. */
	public static native String last(String call);

	public static native int count(String call);

	/** Forgets every call, queued code and flag. */
	public static native void reset();
}
