package com.torlalor.brain;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torlalor.brain.server.MessageRelay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

// The device the tests run the app on (robolectric.properties registers its shadows): Google Play services are
// installed, and the JobIntentService work that Robolectric's JobScheduler only records is kept so that
// runJobs() can run it, as the system would.
public class Device
{
	@Implements(GoogleApiAvailability.class)
	public static class PlayServices
	{
		@Implementation
		protected int isGooglePlayServicesAvailable(Context ctx)
		{
			return ConnectionResult.SUCCESS;
		}
	}

	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl
	{
		static final List<Object[]> work = new ArrayList<>();

		@Implementation
		@Override
		public int enqueue(JobInfo job, JobWorkItem item)
		{
			work.add(new Object[] { job.getService().getClassName(), item.getIntent() });
			return super.enqueue(job, item);
		}
	}

	// a fresh install: without the lists and outbox that an earlier test left in static caches, nor its queued work
	public static Context freshInstall() throws ReflectiveOperationException
	{
		for ( Field f : new Field[] { ListOfLists.class.getDeclaredField("m_lol"), CommObj.SaveOutSMS.class.getDeclaredField("instance") } )
		{
			f.setAccessible(true);
			f.set(null, null);
		}
		Jobs.work.clear();
		return RuntimeEnvironment.getApplication();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs the queued service work, and the work that it queues, in order
	public static void runJobs()
	{
		idle();
		while ( !Jobs.work.isEmpty() )
		{
			Object[] w = Jobs.work.remove(0);
			Intent intent = (Intent) w[1];
			String cls = (String) w[0];
			if ( cls.endsWith(".SendService") )
				Robolectric.setupService(SendService.class).onHandleWork(intent);
			else if ( cls.endsWith(".StateService") )
				Robolectric.setupService(StateService.class).onHandleWork(intent);
			else if ( cls.endsWith(".TimeService") )
				Robolectric.setupService(TimeService.class).onHandleWork(intent);
			idle();
		}
	}

	// plays FCM: hands this install what the relay queued for it, while the main looper runs
	public static void deliver(Context ctx) throws InterruptedException
	{
		Thread t = MessageRelay.deliver(ctx);
		while ( t.isAlive() )
		{
			idle();
			t.join(10);
		}
		idle();
	}
}
