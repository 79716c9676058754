/*
 * Shows a pager with two tabs, tickets and ticket history, and starts background services from
 * goOnline to sync tickets and fetch tokens. Each service gets a Messenger whose static handler
 * passes the result to the tickets tab. Static flags stop a second sync or token fetch from
 * starting while one is outstanding, and each flag is cleared only when its handler receives a
 * reply. The handlers reach the tab through the static pager adapter, which onCreate reassigns,
 * and they find fragments by the tag FragmentPagerAdapter gives them rather than holding
 * references.
 */
package com.mivivio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mivivio.R;
import com.mivivio.helpers.SlidingTabLayout;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.ReportExceptionsService;
import com.mivivio.services.TicketSyncService;

public class TicketsActivity extends BaseActivity {
    private static final int TAB_TICKETS_FRAGMENT = 0;
    private static final int TAB_HISTORY_FRAGMENT = 1;
    /**
     * Static, so it outlives a single activity instance; it stays true until syncHandler handles a
     * message, and until then goOnline starts no new sync.
     */
    private static boolean syncing;
    private static boolean syncingTokens;
    private static PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class.
     */
    private static Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg != null) {
                // Uses the static adapter, so the reply goes to the pager of the most recently
                // created activity; if that page has no fragment yet, the reply is dropped, though
                // the flag is still cleared.
                TicketsFragment ticketsFragment = (TicketsFragment) pagerAdapter.getFragment(TAB_TICKETS_FRAGMENT);
                if(ticketsFragment != null) {
                    // arg1 carries the service's result code: RESULT_OK (-1) means success and
                    // RESULT_FIRST_USER (1) means failure; any other value notifies nothing.
                    if(msg.arg1 == Activity.RESULT_OK) {
                        ticketsFragment.onSyncSuccess();
                    } else if(msg.arg1 == Activity.RESULT_FIRST_USER) {
                        ticketsFragment.onSyncFailed();
                    }
                }
            }
            // Cleared for every message, even a null one, so the next goOnline can sync again.
            syncing = false;
        }
    };

    private static Handler tokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message content is not inspected, so any reply counts as the token fetch
            // finishing.
            TicketsFragment ticketsFragment = (TicketsFragment) pagerAdapter.getFragment(TAB_TICKETS_FRAGMENT);
            if(ticketsFragment != null) {
                ticketsFragment.onTokensFinished();
            }
            syncingTokens = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_tickets);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            // setElevation exists only from API 21, so older devices skip it.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(0);
            }
            toolbar.setTitle(R.string.my_tickets);

	        toolbar.setNavigationIcon(R.drawable.ic_home);
	        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        // The home class is looked up by name; the listener does nothing if it can't
			        // be resolved or if this activity is already that class or a subclass of it.
			        Class<?> projectClass = BaseActivity.getProjectClass(TicketsActivity.this, "HomeActivity");
			        if (projectClass != null && !projectClass.isAssignableFrom(TicketsActivity.this.getClass())) {
				        Intent intent = new Intent(TicketsActivity.this, projectClass);
				        // CLEAR_TOP brings an existing home instance forward and closes the
				        // activities above it; finish closes this one in case it is not above it.
				        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
				        TicketsActivity.this.finish();
			        }
		        }
	        });
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Replacing the static adapter points both handlers at this instance's pager.
        pagerAdapter = new PagerAdapter(this, viewPager, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.accent);
            }

            @Override
            public int getDividerColor(int position) {
                return Color.TRANSPARENT;
            }
        });
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Notifies only the page just shown; its fragment may be null if the adapter has
                // not created it yet.
                if (position == TAB_TICKETS_FRAGMENT) {
                    TicketsFragment ticketsFragment = (TicketsFragment) pagerAdapter.getFragment(position);
                    if (ticketsFragment != null) {
                        ticketsFragment.onPageSelected();
                    }
                } else if (position == TAB_HISTORY_FRAGMENT) {
                    TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) pagerAdapter.getFragment(position);
                    if (ticketHistoryFragment != null) {
                        ticketHistoryFragment.onPageSelected();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected TaggedFragment onCreatePane() {
        // No single pane is supplied, since the layout provides the pager.
        return null;
    }

    @Override
    public void goOnline() {
        // Skips starting the sync while a previous one has not yet replied.
        if(!syncing) {
            syncing = true;
            showProgressDialog();
            Intent intent = new Intent(this, TicketSyncService.class);
            Messenger messenger = new Messenger(syncHandler);
            intent.putExtra("messenger", messenger);
            startService(intent);
        }
        if (!syncingTokens) {
            syncingTokens = true;
            Intent tokenIntent = new Intent(this, GetTokensService.class);
            Messenger tokenMessenger = new Messenger(tokenHandler);
            tokenIntent.putExtra("getTokenOfDay", true);
            tokenIntent.putExtra("messenger", tokenMessenger);
            startService(tokenIntent);
        }
        // Unlike the other two services, this one is started on every call, with no guard.
        startService(new Intent(this, ReportExceptionsService.class));
    }

    @Override
    public void goOffline() {
        // Losing connectivity is reported to the tickets tab as a failed sync; the syncing flags
        // stay as they are.
        TicketsFragment ticketsFragment = (TicketsFragment) pagerAdapter.getFragment(TAB_TICKETS_FRAGMENT);
        if(ticketsFragment != null) {
            ticketsFragment.onSyncFailed();
        }
    }

	@Override
	public void onBackPressed() {
		HelpSlider helpSlider = getHelpSlider();
		// Back closes an open help slider first, and only otherwise leaves the screen.
		if (helpSlider != null && helpSlider.isShowing()) {
			helpSlider.hide();
		} else {
			super.onBackPressed();
		}
	}

	public static class PagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private ViewPager pager;

        public PagerAdapter(BaseActivity activity, ViewPager vp, FragmentManager fm) {
            super(fm);
            context = activity;
            pager = vp;
        }

        @Override
        public int getCount() {
            // Two pages, whose indices match the TAB constants.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position) {
                case TAB_TICKETS_FRAGMENT: {
                    // FragmentPagerAdapter calls this only when no fragment with the page's tag
                    // exists, so each fragment is created with no arguments; any position other
                    // than the two tabs returns null.
                    fragment = Fragment.instantiate(context, TicketsFragment.class.getName());
                    break;
                }
                case TAB_HISTORY_FRAGMENT: {
                    fragment = Fragment.instantiate(context, TicketHistoryFragment.class.getName());
                    break;
                }
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch(position) {
                case TAB_TICKETS_FRAGMENT: {
                    title = context.getResources().getString(R.string.tickets);
                    break;
                }
                case TAB_HISTORY_FRAGMENT: {
                    title = context.getResources().getString(R.string.ticket_history);
                    break;
                }
            }
            return title;
        }

        // Looks up the fragment by the tag FragmentPagerAdapter assigns to its pages
        public Fragment getFragment(int position) {
            BaseActivity baseActivity = (BaseActivity) context;
            // FragmentPagerAdapter builds the tag from the pager id and the item id, which by
            // default equals the position, for example "android:switcher:<pager id>:0" for the
            // tickets tab. It returns null until that page has been instantiated.
            return baseActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        }
    }
}
