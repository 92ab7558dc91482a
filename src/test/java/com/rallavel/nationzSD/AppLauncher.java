package com.rallavel.nationzSD;

import com.telrobex.app.GameRenderer;
import com.telrobex.app.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Engine;

/**
 * Starts the app in its host: `mvn -Pstart test` (not part of the test suite). Starts the server
 * stand-ins, binds the billing stand-ins, launches MainActivity, lets background work complete for a
 * few seconds while the GL thread's calls are made as that thread would, prints what the engine
 * stand-in was told, then closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void start()
	{
		ActivityController<MainActivity> controller = AppHost.launch();
		MainActivity activity = controller.get();
		// The GameView is looked up by id 1.
		GameRenderer renderer = new GameRenderer((GameView) activity.findViewById(1));
		// Called on the test thread in the GL thread's order: created, changed, then frames.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 720);
		// 30 frames with 100 ms of looper each, about 3 seconds in all.
		for (int frame = 0; frame < 30; frame++)
		{
			renderer.onDrawFrame(null);
			AppHost.runLooper(100);
		}
		controller.pause().stop().destroy();

		System.out.println();
		System.out.println("== What the engine was told ==");
		String last = null;
		int repeats = 0;
		// A run of equal calls prints once with its count, e.g. three in a row as " x3".
		for (String call : Engine.calls())
		{
			if (call.equals(last))
			{
				repeats++;
				continue;
			}
			printCall(last, repeats);
			last = call;
			repeats = 1;
		}
		// Prints the last run; with no calls last stays null and nothing prints.
		printCall(last, repeats);
	}

	private static void printCall(String call, int times)
	{
		if (call != null)
		{
			System.out.println(times > 1 ? call + " x" + times : call);
		}
	}
}
