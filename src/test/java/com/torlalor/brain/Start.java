package com.torlalor.brain;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torlalor.brain.server.MessageRelay;
import com.torlalor.brain.server.TimeServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Starts the app the way its host does: MainActivity launched under Robolectric with the app's manifest and
// resources, the relay and time-server stand-ins running and the settings pointing at them. Prints the lists on
// screen and saves the screen as target/screen.png. A launcher, not a test: it asserts nothing.
//   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		System.setProperty("com.torlalor.brain.relay", MessageRelay.start());
		System.setProperty("com.torlalor.brain.timeserver", TimeServer.start());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView lv = activity.findViewById(R.id.lvMain);
		for ( int i = 0 ; i < lv.getChildCount() ; ++i )
		{
			View row = lv.getChildAt(i);
			TextView title = row.findViewById(R.id.tvTitle);
			TextView help = row.findViewById(R.id.tvHelp);
			System.out.println("row " + i + ": " + (title != null ? title.getText() : help != null ? help.getText() : row));
		}

		View root = activity.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try ( FileOutputStream out = new FileOutputStream("target/screen.png") )
		{
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
