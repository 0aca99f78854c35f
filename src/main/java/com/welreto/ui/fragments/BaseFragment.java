/*
 * Supplies the lifecycle steps that the app's fragments share. onCreate records whether the device
 * is in landscape. onCreateView inflates the layout resource that a subclass returns from
 * getCurrentFragmentLayout and binds the subclass's annotated views with ButterKnife. Subclasses
 * call super.onCreateView first, so their bound fields are set before they configure them.
 * getBaseActivity gives typed access to the host activity, and addFragment nests fragments through
 * the child fragment manager.
 */
package com.welreto.ui.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.welreto.ui.activities.BaseActivity;

/**
 * The base fragment class handles functions common to all fragments, such as butter knife binding.
 */
public abstract class BaseFragment extends Fragment {
	protected boolean isLandscape;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Evaluated only here, so the flag reflects the orientation at the moment this instance
		// was created.
		isLandscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = getCurrentFragmentLayout();
		// attachToRoot is false because the framework adds the returned view to the container
		// itself; the container is still passed so the root's layout params resolve.
		View view = inflater.inflate(layout, container, false);
		// Binding happens before the view is returned, so subclass code that runs after calling
		// this method can use its @BindView fields.
		ButterKnife.bind(this, view);

		return view;
	}

	protected abstract int getCurrentFragmentLayout();

	protected abstract BaseFragment getCurrentFragmentInstance();

	/**
	 * Gets a reference to {@link BaseActivity} activity that this fragment is attached to.
	 *
	 * @return the base activity for this fragment.
	 */
	protected BaseActivity getBaseActivity() {
		// With no activity attached, this throws at once instead of handing a null to the caller.
		if (getActivity() == null) {
			throw new NullPointerException("getActivity() is null.");
		}
		if (!(getActivity() instanceof BaseActivity)) {
			throw new IllegalStateException("Parent activity must inherit from BaseActivity.");
		}
		return ((BaseActivity) getActivity());
	}

	protected void addFragment(int containerViewId, BaseFragment fragment, String fragmentTag, boolean addToBackStack) {
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(containerViewId, fragment, fragmentTag);
		// The same tag names both the fragment and its back stack entry.
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(fragmentTag);
		}
		fragmentTransaction.commit();
	}
}
