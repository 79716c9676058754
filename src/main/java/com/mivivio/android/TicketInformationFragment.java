/*
 * Builds a read-only ticket detail view from the current ticket and event list held in
 * RuntimeData, and offers a dialog for sending a service request about a ticket. Text views are
 * filled with the holder name, label, ids, masked card, per-trip activation status, validity, sale
 * and expiry times. The status is built from the events whose detail mentions activation, in
 * reverse of their stored order, with one slot per allowed activation. Slots without an event show
 * as pending. With no such events it falls back to the ticket's own activation time or status
 * string.
 */
package com.mivivio.android;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.models.Ticket;
import com.mivivio.models.TicketEvent;
import com.mivivio.services.CustomerRequestService;
import com.mivivio.services.ThreadHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TicketInformationFragment extends TaggedFragment {
	/**
	 * Cut-off in seconds. An activation time at or below it counts as unset, so the ticket's
	 * status string is shown instead.
	 */
	private static final long DEFAULT_TIMESTAMP = 946684800;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ticket_information, container, false);

		Ticket ticket = RuntimeData.getInstance().getCurrentTicket();

		// getFullName must not return null, since it is trimmed here. The name stays empty when it
		// is blank or is the literal text "null". Otherwise the untrimmed value is displayed.
		String fullName = ticket.getFullName().trim();
		String name = "";
		if(!TextUtils.isEmpty(fullName) && !fullName.contentEquals("null")) {
			name = ticket.getFullName();
		}

		TextView t_name = (TextView) root.findViewById(R.id.name);
		t_name.setText(name);

		TextView t_details = (TextView) root.findViewById(R.id.details);
		t_details.setText(ticket.getTicketLabel());

		TextView t_ticketId = (TextView) root.findViewById(R.id.ticket_id);
		t_ticketId.setText(ticket.getId());

		TextView t_invoice = (TextView) root.findViewById(R.id.invoice);
		t_invoice.setText(ticket.getInvoiceId());

		TextView t_creditCard = (TextView) root.findViewById(R.id.credit_card);
		// The mask string from resources is prepended directly to whatever card fragment the
		// ticket stores.
		t_creditCard.setText(getResources().getString(R.string.credit_card_mask) + ticket.getCreditCard());

		TextView t_status = (TextView) root.findViewById(R.id.status);
		TextView t_valid = (TextView) root.findViewById(R.id.valid);

		List<TicketEvent> ticketEvents = RuntimeData.getInstance().getTicketEvents();

		List<TicketEvent> activationEvents = new ArrayList<TicketEvent>();

		int length = ticketEvents.size();
		for(int i = 0; i < length; i++) {
			TicketEvent te = ticketEvents.get(i);
			// The match is a case-insensitive substring test in the default locale, so any detail
			// containing the word counts, including one such as "Deactivated".
			if(te.getEventDetail().toLowerCase(Locale.getDefault()).contains("activated")) {
				activationEvents.add(te);
			}
		}

		Collections.reverse(activationEvents);

		length = activationEvents.size();
		int activationCountMax = ticket.getActivationCountMax();
		if(length > 0) {
			String activeTime;
			String inactiveString = "";
			double activationDate;
			double inactiveDate;
			Date activatedDate;

			// Loops over the ticket's allowed activation count, not the event count. Events beyond
			// the maximum are never shown, and a maximum of zero leaves the view untouched.
			// Example: max 3 with 1 event gives Trip 1 with times, then Trip 2 and Trip 3 pending.
			for(int i = 0; i < activationCountMax; i++) {
				if(i < length) {
					TicketEvent ticketEvent = activationEvents.get(i);

					activationDate = ticketEvent.getEventDateTime();
					// Event times are seconds, hence the later multiplication by 1000, and live
					// time is minutes. Example: an event at 1000 s with 90 minutes live ends at
					// 1000 + 5400 = 6400 s.
					inactiveDate = ticketEvent.getEventDateTime() + (ticket.getActivationLiveTime() * 60);

					Calendar nowCal = Calendar.getInstance();
					long time = nowCal.getTimeInMillis() / 1000;
					// Compares the end time with the current time in seconds to pick future or
					// past wording.
					if(inactiveDate > time) {
						inactiveString = getResources().getString(R.string.deactivates_on);
					} else {
						inactiveString = getResources().getString(R.string.deactivated_on);
					}

					activatedDate = new Date((long)(1000.0 * activationDate));
					Calendar activeCal = Calendar.getInstance();
					activeCal.setTime(activatedDate);
					activeTime = AppConstants.DATE_FORMAT.format(activatedDate) + getResources().getString(R.string.single_space) + getResources().getString(R.string.dash) + getResources().getString(R.string.single_space) + AppConstants.TIME_FORMAT.format(activeCal.getTime());

					Date inactivatedDate = new Date((long)(1000.0 * inactiveDate));
					Calendar deactiveCal = Calendar.getInstance();
					deactiveCal.setTime(inactivatedDate);
					String deactiveTime = AppConstants.DATE_FORMAT.format(inactivatedDate) + getResources().getString(R.string.single_space) + getResources().getString(R.string.dash) + getResources().getString(R.string.single_space) + AppConstants.TIME_FORMAT.format(deactiveCal.getTime());

					String statusText = "Trip" + (i + 1) + "\n" + "Activated On: " + activeTime + "\n" + inactiveString + ":" + deactiveTime;
					// The first slot replaces any earlier text, and later slots append after a
					// newline so the trips stack in order.
					if(i == 0) {
						t_status.setText(statusText);
					} else {
						t_status.setText(t_status.getText() + "\n" + statusText);
					}
				} else {
					if(i == 0) {
						t_status.setText("Trip " + (i + 1) + "\nPending Activation");
					} else {
						t_status.setText(t_status.getText() + "\nTrip " + (i + 1) + "\nPending Activation");
					}
				}
			}
		} else {
			// Fallback when no activation event exists: the ticket's activation calendar is
			// compared in seconds against the cut-off.
			if ((ticket.getActivationDateTime().getTimeInMillis() / 1000) > DEFAULT_TIMESTAMP) {

				t_status.setText(getResources().getString(R.string.activated_colon) + AppConstants.FULL_DATE_TIME_FORMAT.format(ticket.getActivationDateTime().getTime()));

				Date activationDate = ticket.getActivationDateTime().getTime();
				Calendar activeEndCal = Calendar.getInstance();
				activeEndCal.setTime(activationDate);
				activeEndCal.add(Calendar.MINUTE, ticket.getActivationLiveTime());

			} else {
				t_status.setText(ticket.getStatus());
			}
		}

		// The valid-from time is shown as date, spaced dash, time, the same layout as the trip
		// times.
		Date validDate = ticket.getValidStartDateTime().getTime();
		t_valid.setText(AppConstants.DATE_FORMAT.format(validDate) + getResources().getString(R.string.single_space) + getResources().getString(R.string.dash) + getResources().getString(R.string.single_space) + AppConstants.TIME_FORMAT.format(validDate));

		TextView t_soldOn = (TextView) root.findViewById(R.id.sold_on);
		t_soldOn.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(ticket.getPurchaseDateTime().getTime()));

		TextView t_expires = (TextView) root.findViewById(R.id.expires);
		// Expiry is optional. When absent, the view keeps whatever text the layout gives it.
		if(ticket.getExpirationDateTime() != null) {
			t_expires.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(ticket.getExpirationDateTime().getTime()));
		}

		return root;
	}

	/**
	 * Called when this page becomes visible so the host, which must be a BaseActivity, shows this
	 * page's help layout.
	 */
	public void onPageSelected() {
		((BaseActivity) this.getActivity()).setFragmentHelpResource(R.layout.help_ticket_information);
	}

	/**
	 * Dialog that collects a free-text comment and submits it with the transit and ticket group
	 * ids it was created with.
	 */
	public static class ServiceDialogFragment extends DialogFragment {

		private static final String TRANSIT_ID = "transitId";
		private static final String TICKET_GROUP_ID = "ticketGroupId";

		/**
		 * The ids travel in the arguments bundle, which the framework restores when the fragment
		 * is recreated. onCreateDialog reads them back with the same keys.
		 */
		public static ServiceDialogFragment newInstance(String transitId, String ticketGroupId) {
			ServiceDialogFragment dialogFragment = new ServiceDialogFragment();

			Bundle args = new Bundle();
			args.putString(TRANSIT_ID, transitId);
			args.putString(TICKET_GROUP_ID, ticketGroupId);

			dialogFragment.setArguments(args);

			return dialogFragment;
		}

		/**
		 * On success the dialog and progress indicator both close. On error only the progress
		 * indicator closes, so the comment stays on screen for another try.
		 */
		private class RequestServiceListener implements ThreadHandler.ThreadListener {
			@Override
			public void threadSuccess() {
				dialog.dismiss();
				((BaseActivity) getActivity()).dismissProgressDialog();

				Toast.makeText(getActivity(), R.string.request_sent, Toast.LENGTH_SHORT).show();

			}

			@Override
			public void threadError(Message message) {
				((BaseActivity) getActivity()).dismissProgressDialog();
				Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * One handler per fragment. It is bound to the activity in onCreateDialog and unbound in
		 * onStop.
		 */
		private ThreadHandler requestServiceHandler = new ThreadHandler();
		private Dialog dialog;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_service_request);
			dialog.setTitle(R.string.service_req_dlg_title);

			requestServiceHandler.setActivity(getActivity());
			requestServiceHandler.listener = new RequestServiceListener();

			final Bundle args = getArguments();
			final String transitId = args.getString(TRANSIT_ID);
			final String ticketGroupId = args.getString(TICKET_GROUP_ID);

			final Button b_send = (Button) dialog.findViewById(R.id.send);
			// Send starts disabled and is enabled whenever the field has any characters, including
			// spaces only.
			b_send.setEnabled(false);

			final EditText e_comment = (EditText) dialog.findViewById(R.id.comment_edit);
			e_comment.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					b_send.setEnabled(s.length() > 0);
				}

			});

			b_send.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					String comment = e_comment.getText().toString().trim();
					// Trimming means a whitespace-only comment does nothing: no progress dialog
					// and no request.
					if(!TextUtils.isEmpty(comment)) {
						((BaseActivity) getActivity()).showProgressDialog();
						CustomerRequestService requestService = new CustomerRequestService(getActivity(), requestServiceHandler, transitId, ticketGroupId, comment);
						requestService.execute();
					}
				}

			});

			return dialog;
		}

		@Override
		public void onStop() {
			super.onStop();
			// Unbinding here keeps the handler from holding a stopped activity while a request is
			// still running.
			requestServiceHandler.setActivity(null);
		}
	}
}
