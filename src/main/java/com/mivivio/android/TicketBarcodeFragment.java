/*
 * Builds a ticket screen entirely in code: a tiled checked background, an animated overlay, a
 * rounded border, and a white content box holding a logo, a status message, station names, ticket
 * details and an optional per-type image read from external storage. While the fragment is
 * resumed, a scheduled executor posts up to two repeating jobs to the UI thread. One swaps the
 * background tile according to time since activation. The other rebuilds the barcode through an
 * AsyncTask that asks the hosting TicketPagerActivity for a bitmap. onPause cancels both jobs,
 * shuts the executor down and drops the barcode view, so every onResume starts them afresh.
 */
package com.mivivio.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.models.Ticket;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TicketBarcodeFragment extends TaggedFragment {

    /**
     * Period, in seconds, of the background check, so a tile swap shows within about a second of
     * the transition point.
     */
    private final static int PERIOD_TIMER = 1;
    /**
     * Seconds between barcode rebuilds; the first rebuild runs with zero delay on each resume.
     */
    private final static int BARCODE_REGENERATION_INTERVAL =  57;

    private Ticket ticket;
    /**
     * True only when the ticket type string equals "active". It picks the border colour, the
     * message and detail texts, and whether the background timer runs.
     */
    private boolean isActive;
    /**
     * Built once in onCreate; onCreateView looks for the ticket-type image in this folder.
     */
    private String sdCardDirectoryImages;
    /**
     * Assigned only for active tickets and stays 0 otherwise; it is read only by updateTimer,
     * which is scheduled only for active tickets.
     */
    private int bgTransitionSeconds;
    private BitmapDrawable background;
    private BitmapDrawable backgroundOneMinute;
    private RelativeLayout rl_ticketLayout;
    private RelativeLayout rl_contentBox;
    private ImageView i_dynamicBackground;
    private ImageView i_barcode;
    /**
     * Written by TicketSetup on a background thread, shown in onPostExecute and recycled in
     * onDestroy; each rebuild replaces the reference.
     */
    private Bitmap barcode;
    /**
     * Holds only the most recently started task, so onDestroy can cancel just that one.
     */
    private TicketSetup ticketSetup;

    private ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Null until an active ticket is resumed; onPause null-checks it because inactive tickets
     * never schedule it.
     */
    private ScheduledFuture<?> timerSchedule;
    private ScheduledFuture<?> regenerateBarcodeTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Path is the external storage root, then the slash string, the app name, and "/images".
        sdCardDirectoryImages = Environment.getExternalStorageDirectory().getPath()
            + getResources().getString(R.string.slash) + getResources().getString(R.string.app_name)
                + "/images";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ticket_security, container, false);

        // The ticket comes from the shared runtime singleton and must be non-null, because getType
        // is called on it straight away.
        ticket = RuntimeData.getInstance().getCurrentTicket();
        boolean isExpired = false;
        isActive = ticket.getType().equals("active");
        Calendar now = Calendar.getInstance();
        // Only non-active tickets can count as expired: either the expiration time is set and
        // earlier than now, or the ticket is flagged as history. An active ticket whose date has
        // passed still shows the active message.
        if (!isActive) {
            if ((ticket.getExpirationDateTime() != null && ticket.getExpirationDateTime().before(now)) || ticket.isHistory()) {
                isExpired = true;
            }
        }

        rl_ticketLayout = (RelativeLayout) root.findViewById(R.id.ticket_layout);

        // Both tile bitmaps are decoded here once, so updateTimer only swaps drawables each second
        // and never decodes.
        background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                R.drawable.bg_check_blue));
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        backgroundOneMinute = new BitmapDrawable (BitmapFactory.decodeResource(getResources(),
                R.drawable.bg_check_yellow));
        backgroundOneMinute.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // The blue tile is the starting background; updateTimer replaces it within the first
        // period for active tickets.
        rl_ticketLayout.setBackgroundDrawable(background);

        i_dynamicBackground = new ImageView(getActivity());
        i_dynamicBackground.setBackgroundResource(R.drawable.bg_dynamic);

        LayoutParams dynamicParams = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        i_dynamicBackground.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.ticket));
        rl_ticketLayout.addView(i_dynamicBackground, dynamicParams);

        ImageView i_border = new ImageView(getActivity());
        PaintDrawable border = new PaintDrawable();
        if (isActive) {
            border.getPaint().setColor(getResources().getColor(R.color.ticket_border));
            // The transition time is only needed for active tickets, because only they run the
            // timer that compares against it.
            bgTransitionSeconds = ticket.getActivationTransitionTime();
        } else {
            border.getPaint().setColor(Color.GRAY);
        }

        // The radius sets the border's corner rounding and is also added to the content box's side
        // margins.
        float radius = getResources().getDimensionPixelSize(R.dimen.ticket_border_radius);
        border.setCornerRadius(radius);
        i_border.setBackgroundDrawable(border);
        LayoutParams borderParams
            = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        borderParams.setMargins(getResources().getDimensionPixelSize(R.dimen.ticket_border_padding),
            getResources().getDimensionPixelSize(R.dimen.ticket_border_padding),
            getResources().getDimensionPixelSize(R.dimen.ticket_border_padding),
            getResources().getDimensionPixelSize(R.dimen.ticket_border_padding));
        borderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_ticketLayout.addView(i_border, borderParams);

        rl_contentBox = new RelativeLayout(getActivity());

        // Set an id so we can set up relative layouts inside this one
        //
        rl_contentBox.setId(R.id.ticket_logo);

        PaintDrawable box = new PaintDrawable();
        box.getPaint().setColor(getResources().getColor(R.color.white));
        rl_contentBox.setBackgroundDrawable(box);

        LayoutParams boxParams
            = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Adding the radius to the left and right margins keeps the white box inside the rounded
        // corners. Example: padding 8 px and radius 12 px give side margins of 20 and top and
        // bottom margins of 8; the int cast drops any fraction.
        boxParams.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.ticket_border_padding) + radius),
            getResources().getDimensionPixelSize(R.dimen.ticket_border_padding),
                (int) (getResources().getDimensionPixelSize(R.dimen.ticket_border_padding) + radius),
                    getResources().getDimensionPixelSize(R.dimen.ticket_border_padding));
        boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_ticketLayout.addView(rl_contentBox, boxParams);

        ImageView i_logo = new ImageView(getActivity());

        // Allow text view to be anchored to logo
        //
        i_logo.setId(R.id.ticket_logo);
        i_logo.setImageResource(R.drawable.ticket_logo);
        i_logo.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small),
            getResources().getDimensionPixelSize(R.dimen.padding_small),
                getResources().getDimensionPixelSize(R.dimen.padding_small),
                    getResources().getDimensionPixelSize(R.dimen.padding_small));
        i_logo.setAdjustViewBounds(true);

        LayoutParams logoParams = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.logo_max_width),
            LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl_contentBox.addView(i_logo, logoParams);

        TextView t_message = new TextView(getActivity());

        // Allow barcode image to be anchored to text view
        //
        t_message.setId(R.id.ticket_message);
        t_message.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small),
            getResources().getDimensionPixelSize(R.dimen.padding_small),
                getResources().getDimensionPixelSize(R.dimen.padding_small),
                    getResources().getDimensionPixelSize(R.dimen.padding_small));
        t_message.setGravity(Gravity.CENTER);

        // Convert text size from px to sp
        //
        t_message.setTextSize(getResources().getDimension(R.dimen.text_body) / getResources().getDisplayMetrics().density);
        t_message.setTextColor(getResources().getColor(R.color.ticket_message));

        // Three texts: active, not yet expired, and expired (past date or history).
        if (isActive) {
            t_message.setText(getResources().getString(R.string.ticket_msg_active));
        } else if (!isExpired) {
            t_message.setText(getResources().getString(R.string.ticket_msg_inactive));
        } else {
            t_message.setText(getResources().getString(R.string.activate_time_msg));
        }

        LayoutParams messageParams
            = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // RelativeLayout rules resolve ids among siblings, so this anchors to the logo inside the
        // content box, not to the box that shares the id.
        messageParams.addRule(RelativeLayout.BELOW, R.id.ticket_logo);
        messageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl_contentBox.addView(t_message, messageParams);

        TextView t_ticketStations = new TextView(getActivity());
        // Station names are looked up synchronously while the view is built. The adapter is closed
        // right after the two reads.
        StationsDbAdapter db = new StationsDbAdapter(getActivity());
        db.open();
        String departStation = db.getStationNameById(ticket.getDepartStationId());
        String arriveStation = db.getStationNameById(ticket.getArriveStationId());
        db.close();

        t_ticketStations.setTextSize(getResources().getDimension(R.dimen.text_caption) / getResources().getDisplayMetrics().density);
        t_ticketStations.setTextColor(getResources().getColor(R.color.ticket_message));
        TextView t_ticketDetails = new TextView(getActivity());

        // Allow stations text to be anchored above details
        //
        t_ticketDetails.setId(R.id.ticket_details);
        // Active tickets show their active-details text; every other ticket shows its general
        // ticket message.
        if (isActive) {
            t_ticketDetails.setText(ticket.getActiveTicketDetails());
        } else {
            t_ticketDetails.setText(ticket.getTicketMessage());
        }

        // Make this bigger only for ticket details
        //
        if (getResources().getBoolean(R.bool.large_ticket_details_font)) {
            // Size comes from the display height in pixels using integer division, then is used as
            // sp. Example: 1280 / 70 gives 18.
            t_ticketDetails.setTextSize(getActivity().getWindowManager().getDefaultDisplay().getHeight() / 70);
        } else {
            t_ticketDetails.setTextSize(getResources().getDimension(R.dimen.text_caption) / getResources().getDisplayMetrics().density);
        }

        t_ticketDetails.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small),
            0, getResources().getDimensionPixelSize(R.dimen.padding_small),
                getResources().getDimensionPixelSize(R.dimen.padding_small));

        // The image file name is the ticket type code followed by the png suffix string.
        String imageFilename = ticket.getTicketTypeCode() +
            getResources().getString(R.string.png);

        File imageFile = new File(sdCardDirectoryImages, imageFilename);
        // With an image, the image sits bottom-left and the text is left-aligned to its right.
        // Without one, the details and stations are centred and the stations are split over two
        // lines.
        if (imageFile.exists()) {
            ImageView i_ticketImage = new ImageView(getActivity());

            // Allow details and stations text to be anchored to image
            //
            i_ticketImage.setId(R.id.ticket_image);
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            i_ticketImage.setImageBitmap(bitmap);
            i_ticketImage.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_medium),
                getResources().getDimensionPixelSize(R.dimen.padding_medium),
                    getResources().getDimensionPixelSize(R.dimen.padding_medium),
                        getResources().getDimensionPixelSize(R.dimen.padding_medium));
            i_ticketImage.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.ticket_image_max_width));
            i_ticketImage.setAdjustViewBounds(true);

            LayoutParams imageParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rl_contentBox.addView(i_ticketImage, imageParams);

            t_ticketDetails.setGravity(Gravity.LEFT);
            LayoutParams detailsParams
                = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            detailsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            detailsParams.addRule(RelativeLayout.RIGHT_OF, i_ticketImage.getId());
            rl_contentBox.addView(t_ticketDetails, detailsParams);

            // Here the stations share one line, joined by the space-to-space string.
            t_ticketStations.setText(departStation + getResources().getString(R.string.space_to_space) + arriveStation);
            t_ticketStations.setGravity(Gravity.LEFT);
            t_ticketStations.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small),
                0, getResources().getDimensionPixelSize(R.dimen.padding_small), 0);
            LayoutParams stationsParams
                = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Details sit on the bottom edge and the stations stack directly above them, both to
            // the right of the image.
            stationsParams.addRule(RelativeLayout.ABOVE, t_ticketDetails.getId());
            stationsParams.addRule(RelativeLayout.RIGHT_OF, i_ticketImage.getId());
            rl_contentBox.addView(t_ticketStations, stationsParams);
        } else {
            t_ticketDetails.setGravity(Gravity.CENTER);
            LayoutParams detailsParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            detailsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            detailsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl_contentBox.addView(t_ticketDetails, detailsParams);

            // Without an image the two station names are stacked with a newline between them.
            t_ticketStations.setText(departStation + getResources().getString(R.string.newline) + arriveStation);
            t_ticketStations.setGravity(Gravity.CENTER);
            LayoutParams stationsParams
                = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            stationsParams.addRule(RelativeLayout.ABOVE, t_ticketDetails.getId());
            stationsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl_contentBox.addView(t_ticketStations, stationsParams);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new pool is created on every resume because onPause shuts the previous one down, and a
        // shut-down executor accepts no new tasks.
        scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

        // The barcode is only generated for tickets with at least one activation; otherwise no
        // barcode view is ever added.
        if (ticket.getActivationCount() > 0) {

            regenerateBarcodeTimer = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {

                public void run() {

                    // The pool thread only posts the work. updateBarcode runs on the UI thread,
                    // and the AsyncTask it starts is created and executed there.
                    getActivity().runOnUiThread(updateBarcode);
                }

            }, 0, BARCODE_REGENERATION_INTERVAL, TimeUnit.SECONDS);
        }

        // Only active tickets need the background swap, since it depends on the activation time.
        if (isActive) {

            timerSchedule = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {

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
            // cancel(true) stops further periodic runs; runnables already posted to the UI thread
            // may still execute once.
            timerSchedule.cancel(true);
        }

        if (regenerateBarcodeTimer != null) {
            regenerateBarcodeTimer.cancel(true);
        }

        // shutdown lets the cancelled tasks end and frees the pool's threads. A new pool is built
        // in onResume.
        scheduleTaskExecutor.shutdown();

        // Removing the barcode here means the first rebuild after the next resume starts from an
        // empty slot.
        if  (i_barcode != null) {
            rl_contentBox.removeView(i_barcode);
            i_barcode = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycling frees the pixel memory of the last generated barcode; earlier bitmaps were
        // already replaced in the field.
        if (barcode != null) {
            barcode.recycle();
        }

        if (ticketSetup != null) {
            // Cancels the latest barcode task if it is still pending or running.
            ticketSetup.cancel(true);
        }
    }

    public void onPageSelected() {
        // Show the help for this page
        //
        ((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_ticket_barcode);
    }

    final Runnable updateTimer = new Runnable() {

        public void run() {

            Calendar now = Calendar.getInstance();
            // Elapsed milliseconds since activation, compared with the transition time converted
            // to milliseconds.
            long diffMillis = now.getTimeInMillis() - ticket.getActivatedMillis();

            // Example: with a 60-second transition, the yellow tile shows while 0 to 60000 ms have
            // passed (the boundary value included), and the blue tile shows from 60001 ms on.
            if (diffMillis > (bgTransitionSeconds * 1000)) {
                rl_ticketLayout.setBackgroundDrawable(background);
            } else {
                rl_ticketLayout.setBackgroundDrawable(backgroundOneMinute);
            }
         }
    };

    final Runnable updateBarcode = new Runnable() {

        public void run() {

            // A fresh task is created every time because an AsyncTask instance can only be
            // executed once.
            ticketSetup = new TicketSetup();
            ticketSetup.execute();
        }
    };

    public class TicketSetup extends AsyncTask<Void, Void, Void> {

        private ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; the spinner is centred in the
            // content box while the barcode is built.
            progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
            LayoutParams progressParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_contentBox.addView(progressBar, progressParams);

            // The old barcode view is removed before generation, so only one barcode view is in
            // the box at a time.
            if  (i_barcode != null) {
                rl_contentBox.removeView(i_barcode);
                i_barcode = null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the UI thread. The host must be a TicketPagerActivity, and the result is
            // stored in the shared field for onPostExecute.
            barcode = ((TicketPagerActivity) getActivity()).generateBarcode(ticket);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Back on the UI thread, a new view wraps the fresh bitmap. Its width is capped at
            // barcode_max_width, and adjustViewBounds keeps the aspect ratio.
            i_barcode = new ImageView(getActivity());
            i_barcode.setImageBitmap(barcode);
            i_barcode.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_medium),
                getResources().getDimensionPixelSize(R.dimen.padding_large),
                    getResources().getDimensionPixelSize(R.dimen.padding_medium), 0);
            i_barcode.setAdjustViewBounds(true);

            LayoutParams barcodeParams
                = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.barcode_max_width),
                    LayoutParams.WRAP_CONTENT);
            // Anchored to the message text view, so the barcode appears between the message and
            // the station and detail texts.
            barcodeParams.addRule(RelativeLayout.BELOW, R.id.ticket_message);
            barcodeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl_contentBox.addView(i_barcode, barcodeParams);
            // The spinner is hidden once the barcode view is in place.
            progressBar.setVisibility(View.GONE);
        }
    }
}
