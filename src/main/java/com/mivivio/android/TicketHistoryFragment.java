/*
 * Shows the user's stored ticket history as a list, newest first, with a date heading only where
 * the purchase day changes. The list is first filled from stored data when the view is built. Each
 * time the page is selected, a ticket service is run through a ThreadHandler, and its listener
 * reloads the stored history, sorts it, saves it back and refills the adapter. Tapping a row marks
 * that ticket as history, makes it the current runtime ticket and opens the ticket pager. The
 * handler's activity is set on resume and cleared on destroy, and the handler is paused and
 * resumed along with the fragment.
 */
package com.mivivio.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetTicketsService;
import com.mivivio.services.ThreadHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TicketHistoryFragment extends TaggedFragment {

    private HistoryArrayAdapter adapter;
    private List<Ticket> ticketsList = new ArrayList<Ticket>();
    private TextView t_noTickets;

    private ThreadHandler getHistoryHandler = new ThreadHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attached once here so that results from any service started later in onPageSelected
        // reach GetHistoryListener.
        getHistoryHandler.listener = new GetHistoryListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ticket_history, container, false);

        ((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_ticket_history);
        ticketsList = StoredData.getInstance(getActivity()).getTicketHistory();
        // The adapter is given this same list object, so clearing the adapter later empties it;
        // the visible rows are then rebuilt by adding items rather than by swapping in a new list.
        adapter = new HistoryArrayAdapter(getActivity(), R.layout.row_ticket_history, ticketsList);
        t_noTickets = (TextView) root.findViewById(R.id.no_tickets);
        ListView l_ticketsList = (ListView) root.findViewById(R.id.history_list);
        l_ticketsList.setAdapter(adapter);
        // The no-tickets text takes the list's place whenever the adapter holds zero rows.
        l_ticketsList.setEmptyView(t_noTickets);

        l_ticketsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter position matches an index into ticketsList because the refresh adds
                // tickets to the adapter in ticketsList order.
                Ticket ticket = ticketsList.get(position);
                ticket.setIsHistory(true);
                ticket.setType("inactive");
                RuntimeData.getInstance().setCurrentTicket(ticket);

                Intent intent = new Intent(getActivity(), TicketPagerActivity.class);
                // The tapped position is passed on under this key alongside the ticket stored in
                // RuntimeData.
                intent.putExtra("ticketPosition", position);
                startActivity(intent);
            }
        });

        return root;
    }

    protected void onPageSelected() {
        // Show the help for this page
        //
        ((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_ticket_history);

        // Always get latest Ticket history
        //
        ((BaseActivity) getActivity()).showProgressDialog();
        // The progress dialog shown above is dismissed by GetHistoryListener once the service
        // reports back, whether or not it succeeded.
        GetTicketsService ticketsService = new GetTicketsService(getActivity(), getHistoryHandler);
        ticketsService.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        getHistoryHandler.setActivity(getActivity());
        getHistoryHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getHistoryHandler.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getHistoryHandler.setActivity(null);
    }

    private class GetHistoryListener implements ThreadHandler.ThreadListener {

        public void threadSuccess() {

            // Clearing first keeps rows from being duplicated when the fresh history is added
            // below.
            adapter.clear();
            ticketsList = StoredData.getInstance(getActivity()).getTicketHistory();
            sortTickets();

            int size = ticketsList.size();
            for (int i = 0; i < size; i++) {
                adapter.add(ticketsList.get(i));
            }

            adapter.notifyDataSetChanged();
            ((BaseActivity) getActivity()).dismissProgressDialog();
        }

        public void threadError(Message message) {
            // On failure the previously stored history is still shown, and the progress dialog is
            // still dismissed.
            threadSuccess();
        }
    }

    private void sortTickets() {

        // Sorts ticketsList in place before it is stored, so the saved history and the adapter
        // share the same newest-first order.
        Collections.sort(ticketsList, new Comparator<Ticket>() {

            public int compare(Ticket lhs, Ticket rhs) {

                Long lMillis = lhs.getPurchaseDateTime().getTimeInMillis();
                Long rMillis = rhs.getPurchaseDateTime().getTimeInMillis();

                // Reverse order to have most recent at top, oldest at bottom
                //
                return rMillis.compareTo(lMillis);
            }
        });

        // Writes the sorted list back and commits it, so later loads return it already ordered.
        StoredData.setTicketHistory(ticketsList);
        StoredData.getInstance(getActivity()).commitTicketHistory();
    }

    private class HistoryArrayAdapter extends ArrayAdapter<Ticket> {

        private final int resource;
        private final List<Ticket> tickets;

        public HistoryArrayAdapter(Context context, int resource, List<Ticket> tickets) {
            super(context, resource, tickets);
            this.resource = resource;
            this.tickets = tickets;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row;

            if (convertView == null) {
                row = LayoutInflater.from(getActivity()).inflate(this.resource, null);
            } else {
                // A recycled row may still carry GONE or VISIBLE from the ticket it last showed,
                // which is why every branch below sets the date's visibility.
                row = convertView;
            }

            Ticket ticket = tickets.get(position);

            TextView t_date = (TextView) row.findViewById(R.id.date);
            String purchaseDate = AppConstants.DATE_FORMAT.format(ticket.getPurchaseDateTime().getTime());

            // A date heading appears only on the first row of each day. This works because the
            // list is sorted by time, so same-day tickets sit together; for days A, A, B the
            // heading shows on rows 0 and 2 and is hidden on row 1.
            if (position > 0) {
                if (purchaseDate.equals(AppConstants.DATE_FORMAT.format(tickets.get(position - 1).getPurchaseDateTime().getTime()))) {
                    t_date.setVisibility(View.GONE);
                } else {
                    t_date.setVisibility(View.VISIBLE);
                    t_date.setText(purchaseDate);
                }

            } else {
                // Row 0 has no previous row to compare with, so its date is always shown.
                t_date.setVisibility(View.VISIBLE);
                t_date.setText(purchaseDate);
            }

            TextView t_label = (TextView) row.findViewById(R.id.ticket_type);
            t_label.setText(ticket.getTicketTypeDesc());
            t_label.setTypeface(null, Typeface.BOLD);
            TextView t_ticketNote = (TextView) row.findViewById(R.id.ticket_note);
            t_ticketNote.setText(ticket.getTicketTypeNote());

            return row;
        }
    }
}
