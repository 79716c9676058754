/*
 * Shows one ticket as a card and lets the user activate it or, once it is active, view its
 * security token with a running timer. onCreateView reads the current ticket from RuntimeData,
 * sorts it into active, inactive or expired, and builds the card's views in code. An active ticket
 * starts TicketSetup to load the token off the UI thread; an inactive one gets an activate button
 * that leads through onActivateAccepted's checks to activateTicket. activateTicket writes the
 * ticket back into StoredData's list at index position, queues an event and opens
 * TicketPagerActivity. While the ticket is active, onResume schedules updateTimer once a second to
 * refresh the time and background and to end the ticket after its live time; onPause stops that
 * timer.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.db.EncryptionSetDbAdapter;
import com.mivivio.db.ServiceDayDbAdapter;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.db.TokensDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.AppException;
import com.mivivio.models.EncryptionSet;
import com.mivivio.models.ServiceDay;
import com.mivivio.models.Ticket;
import com.mivivio.services.StoredValueDebitService;
import com.mivivio.services.ThreadHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TicketSecurityFragment extends TaggedFragment implements LocationListener {
	/**
	 * Period of the fixed-rate schedule that posts updateTimer; the schedule passes it as
	 * TimeUnit.SECONDS.
	 */
	private static final int PERIOD_TIMER = 1; // In seconds
	
	/**
	 * Formats millisecond durations as minutes:seconds, so 90 000 ms gives "01:30". Whole hours
	 * drop out of the minutes field, so 3 661 000 ms gives "01:01".
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("mm:ss", AppConstants.getLocale());
	static {
		// Durations are formatted as if they were epoch times, so UTC keeps the device's zone
		// offset from shifting the minutes.
		TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The same object RuntimeData holds as the current ticket; every change is written back there
	 * and into StoredData.
	 */
	private Ticket ticket;
	/**
	 * Set when the user accepts activation in onActivateAccepted. activateTicket measures its
	 * 60-second window from it and checks the token table for its date.
	 */
	private Calendar activationClick;
	/**
	 * Activation time plus live minutes, set only when the ticket is active at view creation.
	 * updateTimer ends the ticket once the clock passes it.
	 */
	private Calendar liveCal;
	/**
	 * Index of this ticket in StoredData's ticket list, used by every list.set. It stays 0 when no
	 * arguments are given.
	 */
	private int position;
	/**
	 * Seconds from the ticket that set the timer colour and background thresholds; it is read only
	 * for active tickets and is otherwise 0.
	 */
	private int bgTransitionSeconds;
	/**
	 * True while the token is shown half-size at the bottom with the details centred;
	 * switchVisualMode lays out views from this flag.
	 */
	private boolean visualModeSwitched;
	private boolean showingAlternateToken;
	/**
	 * Token Y captured on the first drag move. 0 means it has not been captured yet.
	 */
	private float initialTokenY;
	/**
	 * Set by getToken when the clock is found to have moved backward; onPostExecute then shows the
	 * date-changed dialog.
	 */
	private boolean flagEvent;
	private boolean isActive;

	private RelativeLayout rl_ticketLayout;
	private RelativeLayout rl_contentBox;
	private ImageView i_logo;
	private TextView t_elapsedTime;
	private TextView t_ticketDetails;
	/**
	 * Loaded on TicketSetup's background thread and recycled in onDestroy.
	 */
	private Bitmap token;

	private ImageView i_securityToken;

	private BitmapDrawable background;
	/**
	 * Yellow tiled background that updateTimer shows once the time value drops to
	 * bgTransitionSeconds or below.
	 */
	private BitmapDrawable backgroundOneMinute;

	private LocationManager locationManager;
	private String provider;
	/**
	 * Latest fix from onLocationChanged. It is attached to queued activate and flag_time events
	 * when not null.
	 */
	private Location activationLocation;

	/**
	 * Folder searched for per-ticket-type images: external storage path, the slash string, the app
	 * name string, then "/images".
	 */
	private String sdCardDirectoryImages;
	/**
	 * Taps counted on the logo within one window of logoTapCountTimeoutMs. Five taps toggle the
	 * token image.
	 */
	private int logoTapCount;
	private long logoTapCountTimeoutMs = 3000;
	/**
	 * Runs the delayed reset of logoTapCount; a Handler built with no arguments binds to the
	 * looper of the thread that constructs the fragment.
	 */
	private Handler timerHandler = new Handler();

	private ScheduledExecutorService scheduleTaskExecutor;
	private ScheduledFuture<?> timerSchedule;
	private TicketSetup ticketSetup;

	/**
	 * Passed to StoredValueDebitService; its listener is set in onCreateView before any activation
	 * can start a debit.
	 */
	private ThreadHandler storedValueDebitHandler = new ThreadHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		// With enabledOnly true, getBestProvider returns null when no provider is enabled.
		// onCreateView checks for that before requesting updates.
		provider = locationManager.getBestProvider(new Criteria(), true);
		sdCardDirectoryImages = Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.slash) + getResources().getString(R.string.app_name) + "/images";
	}

	/**
	 * Builds the whole card. It works out the ticket's state, ends an active ticket whose live
	 * time has passed, then adds the border, content box, the activate button or token loader, the
	 * logo, message, stations and details, and an expired overlay. The state flags set here decide
	 * which branches onResume and the timer take later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment that contains the basic screen
		// layout for the Ticket Security Screen
		View root = inflater.inflate(R.layout.fragment_ticket_security, container, false);
		((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_ticket_security);

		// Get info about the ticket from the arguments
		Bundle args = getArguments();
		// With no arguments, position keeps its default of 0.
		if (args != null) {
			position = args.getInt("ticketPosition");
		}

		// Set here so debit results reach StoredValueDebitListener before activateTicket can run.
		storedValueDebitHandler.listener = new StoredValueDebitListener();

		ticket = RuntimeData.getInstance().getCurrentTicket();

		// If the ticket has been clicked and we're on the Ticket Security Fragment, then the ticket is either active or inactive 
		isActive = ticket.getType().equals("active");

		// Set the ticket expiration flag if the current time has exceeded the ticket expiration date
		Calendar currentCal = Calendar.getInstance();
		Calendar expireCal = ticket.getExpirationDateTime();
		// An inactive ticket counts as expired when its expiration time has passed, when it is
		// history, or when it has used its activation cap. With a max of 3 and a count of 3 it is
		// expired. A max of 0 means no cap, and Calendar.compareTo returns 1 when the first time
		// is later.
		boolean isExpired = (!isActive && ((expireCal != null && currentCal.compareTo(expireCal) == 1) || ticket.isHistory() || (ticket.getActivationCountMax() != 0 && ticket.getActivationCount() == ticket.getActivationCountMax())));

		// An active ticket whose live time has passed becomes inactive
		if (isActive) {
			// Live end is activation time plus live minutes; activation at 10:00 with 90 live
			// minutes gives 11:30.
			liveCal = Calendar.getInstance();
			liveCal.setTime(ticket.getActivationDateTime().getTime());
			liveCal.add(Calendar.MINUTE, ticket.getActivationLiveTime());

			// History tickets are never switched to inactive here.
			if (currentCal.compareTo(liveCal) == 1 && !ticket.isHistory()) {
				ticket.setType("inactive");
				RuntimeData.getInstance().setCurrentTicket(ticket);

				// Replaces the entry at position in the stored list and commits, so the ticket
				// list agrees with RuntimeData.
				List<Ticket> updatedTickets = StoredData.getInstance(getActivity()).getTickets();
				updatedTickets.set(position, ticket);
				StoredData.setTickets(updatedTickets);

				StoredData.getInstance(getActivity()).commitTickets();

				// isExpired was computed while isActive was still true, so it stays false and the
				// card is built as an activatable inactive ticket.
				isActive = false;
			}
		}
		
		// Create the ticket layout by adding various elements and their parameters to the page
		rl_ticketLayout = (RelativeLayout) root.findViewById(R.id.ticket_layout);

		// Blue tiled background, used until the timer reaches the last transition window.
		background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bg_check_blue));
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		backgroundOneMinute = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bg_check_yellow));
		backgroundOneMinute.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		rl_ticketLayout.setBackgroundDrawable(background);

		// Set the border (expired tickets have a gray border)
		ImageView i_border = new ImageView(getActivity());
		PaintDrawable border = new PaintDrawable();
		// Expired and inactive tickets share a gray border. Only active tickets read the
		// transition time.
		if (isExpired) {
			border.getPaint().setColor(Color.GRAY);
		} else if (isActive) {
			border.getPaint().setColor(getResources().getColor(R.color.ticket_border));

			bgTransitionSeconds = ticket.getActivationTransitionTime();
		} else {
			border.getPaint().setColor(Color.GRAY);

			// Location is requested only for inactive, non-expired tickets, the ones that can be
			// activated here. The provider is null when none is enabled.
			if (!TextUtils.isEmpty(provider)) {
				// Updates arrive at most every 20 000 ms or 10 m of movement; onPause removes
				// them.
				locationManager.requestLocationUpdates(provider, 20000, 10, this);
			}
		}
		float radius = getResources().getDimensionPixelSize(R.dimen.ticket_border_radius);
		border.setCornerRadius(radius);
		i_border.setBackgroundDrawable(border);
		RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		borderParams.setMargins(getResources().getDimensionPixelSize(R.dimen.ticket_border_padding), getResources()
				.getDimensionPixelSize(R.dimen.ticket_border_padding), getResources().getDimensionPixelSize(
						R.dimen.ticket_border_padding), getResources().getDimensionPixelSize(R.dimen.ticket_border_padding));
		borderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl_ticketLayout.addView(i_border, borderParams);

		// The content box is the container for the ticket content
		rl_contentBox = new RelativeLayout(getActivity());
		rl_contentBox.setId(R.id.ticket_box);
		PaintDrawable box = new PaintDrawable();
		box.getPaint().setColor(getResources().getColor(R.color.white));
		rl_contentBox.setBackgroundDrawable(box);
		RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The white box is inset horizontally by padding plus corner radius and vertically by
		// padding only, which leaves the border's curved corners visible at the sides. With 8 px
		// padding and a 12 px radius that is 20 px left and right and 8 px top and bottom.
		boxParams.setMargins((int)(getResources().getDimensionPixelSize(R.dimen.ticket_border_padding) + radius), getResources()
				.getDimensionPixelSize(R.dimen.ticket_border_padding), (int) (getResources().getDimensionPixelSize(
						R.dimen.ticket_border_padding) + radius), getResources().getDimensionPixelSize(R.dimen.ticket_border_padding));
		boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl_ticketLayout.addView(rl_contentBox, boxParams);

		// Active tickets get the token from TicketSetup, which later adds a view with id
		// ticket_content. Otherwise the activate button takes that id, so only one of the two
		// exists.
		if (isActive) {
			ticketSetup = new TicketSetup();
			ticketSetup.execute();
		} else {
			ImageView i_activateButton = new ImageView(getActivity());
			i_activateButton.setId(R.id.ticket_content);
			i_activateButton.setImageResource(R.drawable.button_activate);
			
			// Expired tickets still show the button, but it has no click listener.
			if (!isExpired) {
				i_activateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Check to see if there is another active ticket before
						// allowing user to activate the current ticket
						Boolean aTicketIsActive = false;
						// Scans every stored ticket; any ticket of type "active" triggers the
						// warning below.
						List<Ticket> ticketsList = StoredData.getInstance(getActivity()).getTickets();
						for (Ticket currentTicket : ticketsList) {
							if (currentTicket.getType().equals("active")) {
								aTicketIsActive = true;
							}
						}
						// The confirm dialog appears only when another ticket is active and the
						// skip_activation_alert resource is false. Either path ends in
						// onActivateAccepted.
						if (aTicketIsActive && !getResources().getBoolean(R.bool.skip_activation_alert)) {
							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle("Alert").setMessage("There is another active ticket. Are you sure you want to activate this ticket?")
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											onActivateAccepted();
										}
									}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							alert.show();
						} else {
							MyLog.e("Ticket Security Fragment", "Test Point A");
							onActivateAccepted();
						}
					}
				});
			}

			RelativeLayout.LayoutParams activateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			activateParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			rl_contentBox.addView(i_activateButton, activateParams);
		}

		// The logo sits at the top of the box and anchors the message below it. getToken may
		// attach a tap listener to it.
		i_logo = new ImageView(getActivity());
		i_logo.setId(R.id.ticket_logo);
		i_logo.setImageResource(R.drawable.ticket_logo);
		i_logo.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small));
		i_logo.setAdjustViewBounds(true);
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.logo_max_width),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl_contentBox.addView(i_logo, logoParams);

		TextView t_message = new TextView(getActivity());
		t_message.setId(R.id.ticket_message);
		t_message.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small));
		t_message.setGravity(Gravity.CENTER);
		// getDimension returns pixels, and dividing by density turns them back into the dp value
		// that setTextSize takes as sp. 16dp at density 2 is 32 px, which gives 16.
		t_message.setTextSize(getResources().getDimension(R.dimen.text_body) / getResources().getDisplayMetrics().density);
		t_message.setTextColor(getResources().getColor(R.color.ticket_message));
		// The message depends on three states: active, inactive and activatable, or expired.
		if (isActive) {
			t_message.setText(getResources().getString(R.string.ticket_msg_active));
		} else if (!isExpired) {
			t_message.setText(getResources().getString(R.string.ticket_msg_inactive));
		} else {
			t_message.setText(getResources().getString(R.string.ticket_msg_cannot_activate));
		}
		RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		messageParams.addRule(RelativeLayout.BELOW, i_logo.getId());
		messageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl_contentBox.addView(t_message, messageParams);

		TextView t_ticketStations = new TextView(getActivity());

		// Station names are looked up once by id, with the adapter opened and closed around the
		// two queries.
		StationsDbAdapter db = new StationsDbAdapter(getActivity());
		db.open();
		String departStation = db.getStationNameById(ticket.getDepartStationId());
		String arriveStation = db.getStationNameById(ticket.getArriveStationId());
		db.close();

		t_ticketStations.setTextSize(getResources().getDimension(R.dimen.text_caption) / getResources().getDisplayMetrics().density);
		t_ticketStations.setTextColor(getResources().getColor(R.color.ticket_message));

		t_ticketDetails = new TextView(getActivity());
		t_ticketDetails.setId(R.id.ticket_details);
		// Active tickets show their active details; others show the ticket message.
		if (isActive) {
			t_ticketDetails.setText(ticket.getActiveTicketDetails());
		} else {
			t_ticketDetails.setText(ticket.getTicketMessage());
		}
		if (getResources().getBoolean(R.bool.large_ticket_details_font)) {
			// The large font scales with display height in pixels, using integer division: a 1920
			// px display gives 1920 / 70 = 27.
			t_ticketDetails.setTextSize(getActivity().getWindowManager().getDefaultDisplay().getHeight() / 70);
		} else {
			t_ticketDetails.setTextSize(getResources().getDimension(R.dimen.text_caption) / getResources().getDisplayMetrics().density);
		}
		t_ticketDetails.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), 0, getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small));

		// Image file name is the ticket type code plus the png string resource, inside
		// sdCardDirectoryImages.
		String imageFilename = ticket.getTicketTypeCode() + getResources().getString(R.string.png);
		File imageFile = new File(sdCardDirectoryImages, imageFilename);
		// When the type image exists, it sits bottom-left with details to its right and the
		// stations above the details on one line. Otherwise details and stations are centred, with
		// the stations on two lines.
		if (imageFile.exists()) {
			ImageView i_ticketImage = new ImageView(getActivity());
			i_ticketImage.setId(R.id.ticket_image);
			i_ticketImage.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
			i_ticketImage.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_medium), getResources().getDimensionPixelSize(R.dimen.padding_medium), getResources().getDimensionPixelSize(R.dimen.padding_medium), getResources().getDimensionPixelSize(R.dimen.padding_medium));
			i_ticketImage.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.ticket_image_max_width));
			i_ticketImage.setAdjustViewBounds(true);
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rl_contentBox.addView(i_ticketImage, imageParams);

			t_ticketDetails.setGravity(Gravity.LEFT);
			RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			detailsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			detailsParams.addRule(RelativeLayout.RIGHT_OF, i_ticketImage.getId());
			rl_contentBox.addView(t_ticketDetails, detailsParams);

			t_ticketStations.setText(departStation + getResources().getString(R.string.space_to_space) + arriveStation);
			t_ticketStations.setGravity(Gravity.LEFT);
			t_ticketStations.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), 0, getResources().getDimensionPixelSize(R.dimen.padding_small), 0);
			RelativeLayout.LayoutParams stationsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			stationsParams.addRule(RelativeLayout.ABOVE, t_ticketDetails.getId());
			stationsParams.addRule(RelativeLayout.RIGHT_OF, i_ticketImage.getId());
			rl_contentBox.addView(t_ticketStations, stationsParams);
		} else {
			t_ticketDetails.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			detailsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			detailsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rl_contentBox.addView(t_ticketDetails, detailsParams);

			t_ticketStations.setText(departStation + getResources().getString(R.string.newline) + arriveStation);
			t_ticketStations.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams stationsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			stationsParams.addRule(RelativeLayout.ABOVE, t_ticketDetails.getId());
			stationsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rl_contentBox.addView(t_ticketStations, stationsParams);
		}

		// If the ticket/pass is expired or historical then it will not be able to be activated
		if (isExpired) {
			// The expired stamp goes on the outer layout, not the content box, centred over the
			// whole card.
			ImageView i_expired = new ImageView(getActivity());
			i_expired.setImageResource(R.drawable.expired);
			i_expired.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small));
			i_expired.setAdjustViewBounds(true);
			RelativeLayout.LayoutParams expiredParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			expiredParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			rl_ticketLayout.addView(i_expired, expiredParams);
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// isActive is final after onCreateView, so the timer runs only for tickets that were
		// active when the view was built. It starts at delay 0, before TicketSetup may have added
		// the time view, and updateTimer copes with that.
		if (isActive) {
			// Create a timed scheduler
			scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

			// Schedule a task at a fixed-rate. Task neither starts if it finds
			// one of its previous tasks still running.
			timerSchedule = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
				// The worker thread only posts updateTimer; the view changes run on the UI thread.
				// A fresh executor is made on each resume because onPause shuts the old one down.
				public void run() {
					getActivity().runOnUiThread(updateTimer);
				}
			}, 0, PERIOD_TIMER, TimeUnit.SECONDS);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (timerSchedule != null) {
			timerSchedule.cancel(true);
			// Cancelling the future stops further posts, and shutting down releases the pool
			// threads.
			scheduleTaskExecutor.shutdown();
		}
		// Removal is called whether or not updates were requested in onCreateView.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After recycle the token bitmap can no longer be drawn, so this comes only when the
		// fragment is destroyed.
		if (token != null) {
			token.recycle();
		}
		// Stops a token load still running when the fragment goes away.
		if (ticketSetup != null) {
			ticketSetup.cancel(true);
		}
	}

	/**
	 * Makes the same help-layout call as onCreateView on the hosting BaseActivity.
	 */
	public void onPageSelected() {
		((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_ticket_security);
	}

	/**
	 * Receives the result of StoredValueDebitService through storedValueDebitHandler. Neither
	 * callback changes the ticket or the screen.
	 */
	private class StoredValueDebitListener implements ThreadHandler.ThreadListener {

		@Override
		public void threadSuccess() {
		}

		@Override
		public void threadError(Message message) {
		}
	}

	// Update the elapsed time and background since the ticket has been
	// activated; run on the UI thread every timer period
	final Runnable updateTimer = new Runnable() {

		// Runs on the UI thread once a second while the ticket is active. It refreshes the time
		// text and background, then ends the ticket once live time has passed.
		@Override
		public void run() {
			Calendar nowCal = Calendar.getInstance();

			// If still null then the elapsed time has not been created so don't
			// update that
			if (t_elapsedTime != null) {
				long diffMillis;
				// In count_down mode the value is time remaining: live minutes times 60 000 plus
				// activatedMillis minus now. With 20 live minutes and 5 elapsed that is 900 000
				// ms, shown as "15:00". Otherwise it is time elapsed since activation.
				if (getResources().getBoolean(R.bool.count_down)) {
					diffMillis = ticket.getActivationLiveTime() * 1000 * 60 + ticket.getActivatedMillis() - nowCal.getTimeInMillis();
				} else {
					diffMillis = nowCal.getTimeInMillis() - ticket.getActivatedMillis();
				}

				// Switch backgrounds depending on time remaining
				if (diffMillis > bgTransitionSeconds * 2 * 1000) {
					// With bgTransitionSeconds 60, a value above 120 000 ms uses blue with
					// timer_3, 60 001 to 120 000 ms uses blue with timer_2, and 60 000 ms or less
					// uses yellow with timer_1. In count-up mode the yellow therefore shows during
					// the first minute.
					rl_ticketLayout.setBackgroundDrawable(background);
					t_elapsedTime.setTextColor(getResources().getColor(R.color.ticket_timer_3));
				} else if (diffMillis > bgTransitionSeconds * 1000) {
					rl_ticketLayout.setBackgroundDrawable(background);
					t_elapsedTime.setTextColor(getResources().getColor(R.color.ticket_timer_2));
				} else {
					rl_ticketLayout.setBackgroundDrawable(backgroundOneMinute);
					t_elapsedTime.setTextColor(getResources().getColor(R.color.ticket_timer_1));
				}

				Date diffDate = new Date();
				diffDate.setTime(diffMillis);
				t_elapsedTime.setText(TIME.format(diffDate));
			}

			// Check to see if the current time has exceeded the live time of
			// the ticket
			if (liveCal != null && nowCal.compareTo(liveCal) == 1 && !ticket.isHistory()) {
				// Same expiry step as in onCreateView, reached while the screen is open. The
				// ticket is stored as inactive and the activity is finished.
				ticket.setType("inactive");
				RuntimeData.getInstance().setCurrentTicket(ticket);

				List<Ticket> updatedTickets = StoredData.getInstance(getActivity()).getTickets();
				updatedTickets.set(position, ticket);
				StoredData.setTickets(updatedTickets);

				StoredData.getInstance(getActivity()).commitTickets();

				// Go back to Wall of Tickets
				getActivity().finish();
			}
		}
	};

	// Remember the latest location for the activation event
	@Override
	public void onLocationChanged(Location location) {
		// Only stored; it is read when an activate or flag_time event is built.
		activationLocation = location;
	}

	/**
	 * The remaining LocationListener callbacks are required by the interface and take no action.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/*
	 * Switch between the full-size centered token and a half-size token at
	 * the bottom with the ticket details centered
	 */
	private void switchVisualMode() {
		// Callers flip visualModeSwitched before calling. True moves the token to half width at
		// the bottom, halves the time text and centres the details at body size. False restores
		// the full-size centred token with the details back at the bottom in caption size.
		if (visualModeSwitched) {
			RelativeLayout.LayoutParams tokenParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.token_max_width) / 2,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tokenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			tokenParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			i_securityToken.setLayoutParams(tokenParams);

			RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			t_elapsedTime.setTextSize(getResources().getDimension(R.dimen.text_ticket) / 2 / getResources().getDisplayMetrics().density);
			t_elapsedTime.setLayoutParams(timeParams);

			i_securityToken.setLayoutParams(tokenParams);

			RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			detailsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			detailsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			t_ticketDetails.setTextSize(getResources().getDimension(R.dimen.text_body) / getResources().getDisplayMetrics().density);
			t_ticketDetails.setLayoutParams(detailsParams);
		} else {
			RelativeLayout.LayoutParams tokenParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.token_max_width),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tokenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			i_securityToken.setLayoutParams(tokenParams);

			RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			timeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			t_elapsedTime.setTextSize(getResources().getDimension(R.dimen.text_ticket) / getResources().getDisplayMetrics().density);
			t_elapsedTime.setLayoutParams(timeParams);

			RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			detailsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			detailsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			t_ticketDetails.setTextSize(getResources().getDimension(R.dimen.text_caption) / getResources().getDisplayMetrics().density);
			t_ticketDetails.setLayoutParams(detailsParams);
		}
	}

	/*
	 * Toggle between the current token and the alternate token image
	 */
	private void toggleSecurityToken() {
		// The alternate image is decoded again on each switch, and going back restores the bitmap
		// from getToken. This is reached only through the logo taps set up when no stored token
		// exists.
		if (showingAlternateToken) {
			i_securityToken.setImageBitmap(token);
			showingAlternateToken = false;
		} else {
			i_securityToken.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.token_alternate));
			showingAlternateToken = true;
		}
	}

	/*
	 * Get the appropriate image for the token based on the system time.
	 * Falls back to the default token image if none is stored for today.
	 */
	private Bitmap getToken() {
		// Get the appropriate token from the database
		TokensDbAdapter db = new TokensDbAdapter(getActivity());
		// Runs on TicketSetup's background thread, so the database and preference work stays off
		// the UI thread, and view changes below are posted with runOnUiThread. The token is chosen
		// by the date key Utilities.getTokenDate derives from now.
		db.open();
		Calendar now = Calendar.getInstance();
		Bitmap token = db.getTokenByDate(Utilities.getTokenDate(now));
		db.close();

		// Compare last token access time with the current time and queue a
		// flag_time event if the time goes backward
		SharedPreferences sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
		// Defaults to now when nothing is stored, so the first run never counts as the clock
		// moving backward.
		long lastTokenAccessMillis = sp.getLong("lastTokenAccessMillis", now.getTimeInMillis());
		Calendar lastAccessCal = Calendar.getInstance();
		lastAccessCal.setTimeInMillis(lastTokenAccessMillis);
		// A stored last access later than now means the clock was set back. The ticket is queued
		// as a flag_time event with the last known location and flagEvent is set. The last access
		// time is then overwritten with now in either case.
		if (lastAccessCal.compareTo(now) > 0) {
			ticket.setEventType("flag_time");
			if (activationLocation != null) {
				ticket.setEventLat(activationLocation.getLatitude());
				ticket.setEventLng(activationLocation.getLongitude());
			}

			List<Ticket> ticketQueue = StoredData.getInstance(getActivity()).getTicketsQueue();
			ticketQueue.add(ticket);
			StoredData.setTicketsQueue(ticketQueue);

			StoredData.getInstance(getActivity()).commitTicketsQueue();

			flagEvent = true;
		}

		// Update to latest access time
		sp.edit().putLong("lastTokenAccessMillis", now.getTimeInMillis()).commit();

		// No tokens available
		if (token == null) {
			// Set default token image
			token = BitmapFactory.decodeResource(getResources(), R.drawable.token_default);

			// Reset the logo tap counter when the tap window times out
			final Runnable logoTapTimer = new Runnable() {

				// Fires logoTapTimeoutMs after the first tap of a window and drops the count, so
				// slow taps never reach the toggle.
				@Override
				public void run() {
					logoTapCount = 0;
				}
			};

			final View.OnClickListener logoTapListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first tap starts the 3000 ms window with count 1, and taps two to four
					// raise it to 4. The fifth tap, seen as count 4, cancels the reset, toggles
					// the token and starts over, so five taps within 3 s switch the image.
					if (logoTapCount == 0) {
						timerHandler.postDelayed(logoTapTimer, logoTapCountTimeoutMs);
						logoTapCount++;
					} else if (logoTapCount == 4) {
						timerHandler.removeCallbacks(logoTapTimer);

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								toggleSecurityToken();
							}
						});

						logoTapCount = 0;
					} else {
						logoTapCount++;
					}
				}
			};

			// getToken runs off the UI thread, so the listener is attached on it.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					i_logo.setOnClickListener(logoTapListener);
				}
			});
		}

		return token;
	}

	/**
	 * Runs the activation checks in order: an encryption set must exist, then stored value, the
	 * activation cap, the validity window and the reset time. The first failing check shows its
	 * dialog and stops. If all pass, activateTicket runs either at once or after a confirm dialog,
	 * depending on skip_activation_alert.
	 */
	private void onActivateAccepted() {
		// Recorded before the checks and dialogs so activateTicket can reject a confirmation given
		// too long after this moment.
		activationClick = Calendar.getInstance();

		// Check to see if encryption is set up
		boolean isEncrypted = false;

		// Activation requires a current encryption set of type "AES". The adapter is closed in
		// finally even if the lookup throws.
		EncryptionSetDbAdapter encryptionDb = new EncryptionSetDbAdapter(getActivity());
		if (encryptionDb != null) {
			try {
				encryptionDb.open();
				EncryptionSet currentEncryptionSet = encryptionDb.getCurrentEncryptionSet("AES");
				if (currentEncryptionSet != null) {
					isEncrypted = true;
				}
			} finally {
				encryptionDb.close();
			}
		}

		// Activate the ticket if encryption is set up
		if (isEncrypted) {
			// This condition reduces to: the ticket is stored value and its amount is not at least
			// 1.50, which is the fare activateTicket debits.
			if (ticket.storedValue() && (!ticket.storedValue() || !(ticket.getTicketAmount() >= 1.50))) {
				new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.stored_value)).setMessage(getResources().getString(R.string.stored_value_too_low))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			} else if (ticket.getActivationCount() >= ticket.getActivationCountMax() && ticket.getActivationCountMax() != 0) {
				// A max of 0 means no cap; otherwise the count must still be below max.
				new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.activate_max_title)).setMessage(getResources().getString(R.string.activate_max_msg))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			} else if (activationClick.compareTo(ticket.getValidStartDateTime()) == -1 || (ticket.getExpirationDateTime() != null && activationClick.compareTo(ticket.getExpirationDateTime()) == 1)) {
				// The click must not be before the valid start and, when an expiration exists, not
				// after it. compareTo returns -1 for earlier and 1 for later.
				new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.activate_time_title)).setMessage(getResources().getString(R.string.activate_time_msg))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			} else {
				// The reset window runs from the last activation time plus activation reset
				// minutes. A click inside it is refused.
				Calendar resetCal = Calendar.getInstance();
				resetCal.setTime(ticket.getActivationDateTime().getTime());
				resetCal.add(Calendar.MINUTE, ticket.getActivationResetTime());
				if (activationClick.compareTo(resetCal) == -1) {
					// Display reset message
					double diffFloat = (resetCal.getTimeInMillis() - activationClick.getTimeInMillis()) / 1000.00 / 60.00;
					// Remaining minutes round up. With a 30-minute reset from 10:00 and a click at
					// 10:12:30, 17.5 becomes 18 and the plural suffix is used.
					int diffMinutes = (int) Math.ceil(diffFloat);

					String resetMsg = getResources().getString(R.string.activate_reset_msg_one) + String.valueOf(diffMinutes);
					if (diffMinutes == 1) {
						resetMsg += getResources().getString(R.string.spaced_minute);
					} else {
						resetMsg += getResources().getString(R.string.spaced_minutes);
					}
					resetMsg += getResources().getString(R.string.activate_reset_msg_two);

					new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.activate_reset_title)).setMessage(resetMsg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else {
					// Activate right away if the confirmation is configured to
					// be skipped. Otherwise present a dialog asking if they
					// are sure they wish to do so.
					if (getResources().getBoolean(R.bool.skip_activation_alert)) {
						activateTicket();
					} else {
						new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.activate_ticket_title)).setMessage(getResources().getString(R.string.activate_ticket_msg))
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										activateTicket();
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
				}
			}
		} else {
			// Present an error dialog box to user to activate an encryption row
			// in encryption set
			new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.no_encryption_title)).setMessage(getResources().getString(R.string.no_encryption_msg))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	private void activateTicket() {
		// Must follow onActivateAccepted, because it reads activationClick. A confirmation
		// accepted 60 s or more after the click is refused with the elapsed dialog and nothing
		// changes. A click at 10:00:00 accepted at 10:00:45 activates; one accepted at 10:01:05
		// does not.
		Calendar now = Calendar.getInstance();
		long nowMilliSeconds = now.getTimeInMillis();
		long activationClickMilliSeconds = activationClick.getTimeInMillis();
		if (nowMilliSeconds < activationClickMilliSeconds + 60 * 1000) {
			// Set ticket values
			ticket.setType("active");
			ticket.setStatus("Activated");
			ticket.setActivationType("App");
			ticket.setActivationDateTime(now);
			ticket.setActivatedMillis(nowMilliSeconds);
			ticket.setLastUpdated(now);
			// Expiration is set only on the first activation, so later reactivations keep it.
			if (ticket.getActivationCount() == 0) {
				ServiceDayDbAdapter serviceDayDbAdapter = new ServiceDayDbAdapter(getActivity());
				serviceDayDbAdapter.open();
				List<ServiceDay> serviceDays = serviceDayDbAdapter.getAllServiceDays();
				serviceDayDbAdapter.close();

				// When service days exist, the first active, non-type-specific one sets the
				// expiration to the calendar from Utilities.getBeginningOfDay(now), plus
				// startSeconds, plus serviceSpan. If that is midnight, 14 400 and 86 400 give
				// 04:00 the next day. If days exist but none match, no expiration is set and
				// expirationSpan is not used.
				if (serviceDays != null && serviceDays.size() > 0) {
					// This ticket should expire at the end of the active
					// service day
					for (ServiceDay serviceDay : serviceDays) {
						if (serviceDay.isActive() && !serviceDay.isTypeSpecific()) {
							// Seconds are used until the final multiply back to milliseconds.
							long serviceStartSeconds = (Utilities.getBeginningOfDay(now).getTimeInMillis() / 1000) + serviceDay.getStartSeconds();
							Calendar expirationCalendar = Calendar.getInstance();
							expirationCalendar.setTimeInMillis((serviceStartSeconds + serviceDay.getServiceSpan()) * 1000);

							ticket.setExpirationDateTime(expirationCalendar);

							break;
						}
					}
				} else if (ticket.getExpirationSpan() > 0) {
					// This ticket should expire after the specified
					// expiration span since activation
					Calendar expirationDate = Calendar.getInstance();
					// Used only when there are no service days: expiration becomes now plus
					// expirationSpan seconds.
					expirationDate.add(Calendar.SECOND, ticket.getExpirationSpan());
					ticket.setExpirationDateTime(expirationDate);
				}
			}

			// The debit service is started with 1.50 and the local amount drops by the same amount
			// right away, independent of the service's result.
			if (ticket.storedValue()) {
				// Debit the stored value amount
				new StoredValueDebitService(getActivity(), storedValueDebitHandler, ticket.getTicketGroupId(), ticket.getMemberId(), 1.50).execute();
				ticket.setTicketAmount(ticket.getTicketAmount() - 1.50f);
			}

			// Add the activation event to the queue, if the location has been
			// set then add that to the event
			ticket.setEventType("activate");
			// The event type and the incremented count are set on the same ticket object that is
			// stored and queued below.
			int activationCount = ticket.getActivationCount();
			ticket.setActivationCount(activationCount + 1);
			if (activationLocation != null) {
				ticket.setEventLat(activationLocation.getLatitude());
				ticket.setEventLng(activationLocation.getLongitude());
			}

			// Update ticket values in stored data and the ticket queue
			RuntimeData.getInstance().setCurrentTicket(ticket);
			// The ticket is written to RuntimeData, replaced at position in the stored list, and
			// then appended to the event queue. Each list is committed separately.
			List<Ticket> updatedTickets = StoredData.getInstance(getActivity()).getTickets();
			updatedTickets.set(position, ticket);
			StoredData.setTickets(updatedTickets);
			StoredData.getInstance(getActivity()).commitTickets();

			List<Ticket> ticketQueue = StoredData.getInstance(getActivity()).getTicketsQueue();
			ticketQueue.add(ticket);
			StoredData.setTicketsQueue(ticketQueue);
			StoredData.getInstance(getActivity()).commitTicketsQueue();

			// Check to make sure that the activation date has a token set,
			// otherwise add an exception to app exceptions
			TokensDbAdapter db = new TokensDbAdapter(getActivity());
			db.open();
			// A missing token for the activation date does not block activation; it only records
			// an exception of type 7 in RuntimeData.
			if (!db.hasDate(Utilities.getTokenDate(activationClick))) {
				List<AppException> exceptionsList = RuntimeData.getInstance().getAppExceptions();
				AppException exception = new AppException();
				exception.setErrorType(7);
				exception.setErrorDetail(getResources().getString(R.string.exception_no_tokens));
				exception.setErrorDateTime(activationClick);
				exceptionsList.add(exception);

				RuntimeData.getInstance().setAppExceptions(exceptionsList);
			}
			db.close();

			// Go to the next page
			Intent intent = new Intent(getActivity(), TicketPagerActivity.class);
			// The pager opens on page 0 or 1 depending on barcode_after_ticket_activation. This
			// activity is then finished so going back does not return to the inactive card.
			intent.putExtra("ticketPosition", position);
			if (getResources().getBoolean(R.bool.barcode_after_ticket_activation)) {
				intent.putExtra("activationPage", 0);
			} else {
				intent.putExtra("activationPage", 1);
			}
			startActivity(intent);
			getActivity().finish();
		} else {
			new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.activation_elapsed_title)).setMessage(getResources().getString(R.string.activation_elapsed_msg))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Loads the token off the UI thread behind the progress dialog, then builds the draggable
	 * token and time views on the UI thread, or shows the outdated dialog when no token view can
	 * be made.
	 */
	public class TicketSetup extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			((BaseActivity) getActivity()).showProgressDialog();
		}

		/**
		 * getToken falls back to the default image, so token is null here only if that decode also
		 * fails.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Get the appropriate token from the database
			token = getToken();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The timer text is created only together with the token, so updateTimer skips its
			// update until this has run.
			if (token != null) {
				// Create an image to hold the upper security token with a fixed
				// size
				i_securityToken = new ImageView(getActivity());
				i_securityToken.setId(R.id.ticket_content);
				i_securityToken.setImageBitmap(token);
				i_securityToken.setAdjustViewBounds(true);

				// Create a text view to represent the time from activation to
				// the current time
				t_elapsedTime = new TextView(getActivity());
				t_elapsedTime.setTextSize(getResources().getDimension(R.dimen.text_ticket) / getResources().getDisplayMetrics().density);
				t_elapsedTime.setTextColor(getResources().getColor(R.color.ticket_timer_1));
				t_elapsedTime.setGravity(Gravity.CENTER);
			}

			// i_securityToken is still null here only when no token bitmap was available.
			if (i_securityToken != null) {
				i_securityToken.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.ticket));
				i_securityToken.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Raw screen Y is used because the drag is compared with the details
						// view's on-screen position.
						float rawY = event.getRawY();

						// Only moves are handled. Returning true for every event keeps the view
						// receiving the later events of the gesture after ACTION_DOWN.
						switch (event.getAction()) {
						case MotionEvent.ACTION_MOVE:
							int[] detailsCoordinates = new int[2];
							t_ticketDetails.getLocationOnScreen(detailsCoordinates);

							// In bottom mode, moving above the bottom edge of the details restores
							// the centred layout. In normal mode, reaching the top of the details
							// switches to bottom mode. Any other move drags the token.
							if (visualModeSwitched && rawY < detailsCoordinates[1] + t_ticketDetails.getHeight()) {
								visualModeSwitched = !visualModeSwitched;
								switchVisualMode();
							} else if (!visualModeSwitched && rawY >= detailsCoordinates[1]) {
								visualModeSwitched = !visualModeSwitched;
								switchVisualMode();
							} else {
								if (initialTokenY == 0) {
									initialTokenY = i_securityToken.getY();
								}
								// The token follows the finger, offset by its first Y and half its
								// height. With initialTokenY 200, height 300 and rawY 900, Y
								// becomes 550.
								i_securityToken.setY(rawY - initialTokenY - (i_securityToken.getHeight() / 2));
							}
							break;
						}

						return true;
					}
				});

				RelativeLayout.LayoutParams tokenParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.token_max_width),
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				tokenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				// Token and time are both centred; the time is added later, so it draws on top of
				// the token.
				rl_contentBox.addView(i_securityToken, tokenParams);

				t_elapsedTime.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.ticket));
				RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				timeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				rl_contentBox.addView(t_elapsedTime, timeParams);

				// flagEvent was set in getToken on the background thread and is read here after
				// that work has finished.
				if (flagEvent) {
					new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.date_changed_title)).setMessage(getResources().getString(R.string.date_changed_msg))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			} else {
				// No token could be loaded
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.ticket_outdated_title))
						.setMessage(getResources().getString(R.string.ticket_outdated_msg_two)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							// OK calls cancel rather than dismiss, so the cancel listener below
							// runs and the activity closes the same way as for back or an outside
							// tap.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

				// Create the AlertDialog object
				AlertDialog alert = alertBuilder.create();

				// Set cancelable to true
				alert.setCancelable(true);
				alert.setCanceledOnTouchOutside(true);
				// Any cancel finishes the activity, because an active ticket cannot be shown
				// without its token.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						getActivity().finish();
					}
				});

				// Show the alert dialog
				alert.show();
			}

			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}
}
