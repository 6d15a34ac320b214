// Stand-in for android.support.v13.app.FragmentPagerAdapter (support-v13 26.1.0 is not served here):
// a PagerAdapter that keeps each page as a framework android.app.Fragment, attached while near the current
// page and detached when the ViewPager drops it, as the real class does.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter
{
	private final FragmentManager fragmentManager;
	private FragmentTransaction curTransaction = null;
	private Fragment currentPrimaryItem = null;

	public FragmentPagerAdapter(FragmentManager fm)
	{
		fragmentManager = fm;
	}

	/**
	 * The fragment of the page at position
	 */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		if (curTransaction == null)
			curTransaction = fragmentManager.beginTransaction();

		String name = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = fragmentManager.findFragmentByTag(name);
		if (fragment != null)
		{
			curTransaction.attach(fragment);
		}
		else
		{
			fragment = getItem(position);
			curTransaction.add(container.getId(), fragment, name);
		}
		if (fragment != currentPrimaryItem)
		{
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if (curTransaction == null)
			curTransaction = fragmentManager.beginTransaction();
		curTransaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem)
		{
			if (currentPrimaryItem != null)
			{
				currentPrimaryItem.setMenuVisibility(false);
				currentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null)
			{
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container)
	{
		if (curTransaction != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				curTransaction.commitNowAllowingStateLoss();
			}
			else
			{
				curTransaction.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();
			}
			curTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return ((Fragment) object).getView() == view;
	}
}
