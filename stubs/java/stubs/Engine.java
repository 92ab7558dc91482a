package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the record kept by the native game engine stand-in (stubs/native/TacoGameApp.c): one line
 * per call, such as "touchBegan(0, 10, 20)".
 */
public final class Engine
{
	static
	{
		System.loadLibrary("TacoGameApp");
	}

	private Engine()
	{
	}

	public static native String[] calls();

	public static native void clear();

	/** The recorded calls to the named native, in order. */
	public static List<String> calls(String name)
	{
		List<String> found = new ArrayList<String>();
		for (String call : Arrays.asList(calls()))
		{
			if (call.startsWith(name + "("))
			{
				found.add(call);
			}
		}
		return found;
	}
}
