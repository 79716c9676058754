/*
 * Shows one ticket as a three-page swipeable view (barcode, ticket, information) and starts a
 * background fetch of that ticket's events. onCreateView reads the ticket position and starting
 * page from the arguments, then builds the adapter, which copies the position into each page's
 * arguments. It then starts GetTicketEventService for the current ticket taken from RuntimeData.
 * When that service reports back, with success or error, the information page is detached and
 * reattached so its view is rebuilt. Each page selection is forwarded to the selected page's own
 * onPageSelected hook.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivivio.R;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetTicketEventService;
import com.mivivio.services.ThreadHandler;

public class TicketPagerFragment extends TaggedFragment {
	/**
	 * These page indexes are the keys of the adapter's SparseArray, so they double as ViewPager
	 * positions and must stay within 0 to count minus one.
	 */
	private static final int TAG_BARCODE = 0;
	private static final int TAG_TICKET = 1;
	private static final int TAG_INFORMATION = 2;

	private ThreadHandler getTicketEventHandler = new ThreadHandler();
	private ThreadHandler getServiceDayHandler = new ThreadHandler();

	private ViewPager vp_pager;
	/**
	 * Index of the ticket to show, passed unchanged to every page; it is set from the arguments
	 * before the adapter is built.
	 */
	private int ticketPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ticket_pager, container, false);

		// Defaults to 1, the ticket page, when there are no arguments or no activationPage key.
		int activationPage = 1;

		Bundle bundle = getArguments();
		if (bundle != null) {
			ticketPosition = bundle.getInt("ticketPosition", 0);
			activationPage = bundle.getInt("activationPage", 1);
		}

		// The adapter is built only after ticketPosition is read above, because its constructor
		// copies that field into the pages' arguments.
		TicketFragmentPagerAdapter pagerAdapter = new TicketFragmentPagerAdapter(getActivity().getSupportFragmentManager());

		vp_pager = (ViewPager) v.findViewById(R.id.pager);
		vp_pager.setAdapter(pagerAdapter);
		vp_pager.setCurrentItem(activationPage);
		vp_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Fragment fragment = null;

				// Each page type has its own onPageSelected, so the fragment is cast according to
				// its position; a null from getFragment skips the call.
				switch (position) {
				case TAG_BARCODE:
					fragment = getFragment(position);
					if (fragment != null) {
						((TicketBarcodeFragment) fragment).onPageSelected();
					}
					break;
				case TAG_INFORMATION:
					fragment = getFragment(position);
					if (fragment != null) {
						((TicketInformationFragment) fragment).onPageSelected();
					}
					break;
				case TAG_TICKET:
					fragment = getFragment(position);
					if (fragment != null) {
						((TicketSecurityFragment) fragment).onPageSelected();
					}
					break;
				default:
					fragment = getFragment(position);
					if (fragment != null) {
						((TicketSecurityFragment) fragment).onPageSelected();
					}
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// The fetch uses the ticket held in RuntimeData, not ticketPosition, and passes its group
		// and member ids.
		Ticket ticket = RuntimeData.getInstance().getCurrentTicket();

		getTicketEventHandler.listener = new GetTicketInformationListener();
		getServiceDayHandler.listener = new GetServiceDayListener();
		// Gives the handler the activity it works with; this is cleared again in onDestroy.
		getTicketEventHandler.setActivity(getActivity());

		GetTicketEventService getTicketEvent = new GetTicketEventService(getActivity(), getTicketEventHandler, ticket.getTicketGroupId(), ticket.getMemberId());
		getTicketEvent.execute();

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getTicketEventHandler.setActivity(null);
	}

	/**
	 * instantiateItem returns the fragment the adapter already holds for this position, or creates
	 * it through getItem, so callers reach the same instance that the pager shows.
	 */
	public Fragment getFragment(int position) {
		return (Fragment) vp_pager.getAdapter().instantiateItem(vp_pager, position);
	}

	public class TicketFragmentPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Holds one instance per page, created once in the constructor and keyed by the TAG_
		 * constants; getCount returns its size, which is 3.
		 */
		private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		public TicketFragmentPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);

			// All three pages share this single Bundle, so each of them sees the same
			// ticketPosition.
			Bundle bundle = new Bundle();
			bundle.putInt("ticketPosition", ticketPosition);

			TicketBarcodeFragment barcodeFragment = new TicketBarcodeFragment();
			barcodeFragment.setArguments(bundle);

			TicketSecurityFragment ticketFragment = new TicketSecurityFragment();
			ticketFragment.setArguments(bundle);

			TicketInformationFragment infoFragment = new TicketInformationFragment();
			infoFragment.setArguments(bundle);

			fragments.append(TAG_BARCODE, barcodeFragment);
			fragments.append(TAG_TICKET, ticketFragment);
			fragments.append(TAG_INFORMATION, infoFragment);
		}

		/**
		 * Fragment at position
		 */
		@Override
		public Fragment getItem(int position) {
			return ((fragments != null) && (fragments.size() >= position)) ? fragments.get(position) : null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;

			// Position 1 and any unknown position both get the ticket title.
			switch (position) {
			case TAG_BARCODE:
				title = getResources().getString(R.string.barcode);
				break;
			case TAG_INFORMATION:
				title = getResources().getString(R.string.information);
				break;
			case TAG_TICKET:
				title = getResources().getString(R.string.ticket);
				break;
			default:
				title = getResources().getString(R.string.ticket);
			}

			return title;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	private class GetTicketInformationListener implements ThreadHandler.ThreadListener {

		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
			// show the fetched events on the information page
			Fragment info = ((TicketFragmentPagerAdapter) vp_pager.getAdapter()).getItem(TAG_INFORMATION);
			// Detaching and reattaching destroys and recreates the page's view, so it is redrawn
			// from current data; this is skipped when the page is not added.
			if (info.isAdded()) {
				getFragmentManager().beginTransaction().detach(info).attach(info).commit();
			}
		}

		@Override
		public void threadError(Message msg) {
			// Errors take the same path, so the progress dialog is dismissed and the page is
			// redrawn even when the fetch fails.
			threadSuccess();
		}
	}

	private class GetServiceDayListener implements ThreadHandler.ThreadListener {

		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
		}

		@Override
		public void threadError(Message msg) {
			threadSuccess();
		}

	}
}
