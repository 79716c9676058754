/*
 * Lists the user's stored tickets and refreshes them through a chain of background services. When
 * the view is created, stored tickets are loaded and pruned by checkTickets, then shown through
 * TicketsArrayAdapter. onSyncSuccess starts GetTicketsService. Its listener reloads and sorts the
 * tickets and starts GetEncryptionKeysService, whose listener starts GetServiceDayService, whose
 * listener ends the sync. Each listener treats an error like success, so the chain always runs to
 * its end. The tokensReady and showProgressForTokens flags let onTokensFinished and the end of a
 * sync agree on which of the two dismisses the progress dialog.
 */
package com.mivivio.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.ConnectivityReceiver;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetEncryptionKeysService;
import com.mivivio.services.GetServiceDayService;
import com.mivivio.services.GetTicketsService;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.ThreadHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TicketsFragment extends TaggedFragment {
    /**
     * Header text for rows whose type is "active"; any other type gets TEXT_READY.
     */
    private static final String TEXT_ACTIVE = "Active";
    private static final String TEXT_READY = "Ready";
    /**
     * Registered with connectivityReceiver in onResume and unregistered in onPause.
     */
    private final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Reassigned on every reload. The item click handler indexes this field, so it must be
     * refilled in the same order as the adapter's rows.
     */
    private List<Ticket> ticketsList = new ArrayList<Ticket>();
    private TicketsArrayAdapter adapter;
    private ThreadHandler getTicketsHandler = new ThreadHandler();
    private ThreadHandler getEncryptionHandler = new ThreadHandler();
    private ThreadHandler getServiceDayHandler = new ThreadHandler();
    /**
     * True from the start of GetTicketsService until the service-day listener runs, so a second
     * onSyncSuccess meanwhile starts nothing.
     */
    private boolean syncing;
    /**
     * Set by onTokensFinished. If sync finishes second, it sees this flag, dismisses the dialog
     * itself and clears the flag.
     */
    private boolean tokensReady;
    /**
     * Set when sync finishes before tokens, so onTokensFinished does the dismissal instead.
     */
    private boolean showProgressForTokens;
    private String sdCardDirectoryImages;

    /**
     * Binds each Ticket to a row_ticket view, reading the list it was constructed with rather than
     * ticketsList.
     */
    private class TicketsArrayAdapter extends ArrayAdapter<Ticket> {
        private final int resource;
        private final List<Ticket> tickets;

        public TicketsArrayAdapter(Context context, int resource, List<Ticket> tickets) {
            super(context, resource, tickets);
            this.resource = resource;
            this.tickets = tickets;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled row; every field below is reset each time,
            // because a recycled view keeps the previous ticket's state.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(resource, null);
            }
            Ticket ticket = tickets.get(position);
            TextView t_type = (TextView) convertView.findViewById(R.id.type);
            // A type header appears only where the type differs from the row above. The list is
            // sorted by activation time, not type, so types can interleave. For example, active,
            // active, inactive shows headers on rows 0 and 2.
            if (position > 0 && ticket.getType().equals(tickets.get(position - 1).getType())) {
                t_type.setVisibility(View.GONE);
            } else {
                t_type.setVisibility(View.VISIBLE);
                t_type.setText(ticket.getType().equals("active") ? TEXT_ACTIVE : TEXT_READY);
            }
            TextView t_date = (TextView) convertView.findViewById(R.id.date);
            t_date.setText(getResources().getString(R.string.purchased_space) +
                    AppConstants.DATE_FORMAT.format(ticket.getPurchaseDateTime().getTime()));
            TextView t_label = (TextView) convertView.findViewById(R.id.ticket_type);
            t_label.setText(ticket.getTicketMessage());
            TextView t_ticketNote = (TextView) convertView.findViewById(R.id.ticket_note);
            t_ticketNote.setText(ticket.getTicketTypeNote());
            ImageView i_ticketImage = (ImageView) convertView.findViewById(R.id.ticket_image);
            // Image name is the ticket type code plus the png string resource, looked up in the
            // images directory built in onCreate. Rows without a file hide the image.
            String imageFilename = ticket.getTicketTypeCode() + getResources().getString(R.string.png);
            File imageFile = new File(sdCardDirectoryImages, imageFilename);
            if (imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                i_ticketImage.setImageBitmap(bitmap);
                i_ticketImage.setVisibility(View.VISIBLE);
            } else {
                i_ticketImage.setVisibility(View.GONE);
            }
            ImageView i_ticketIcon = (ImageView) convertView.findViewById(R.id.ticket_icon);
            Calendar now = Calendar.getInstance();
            Calendar expireCal = ticket.getExpirationDateTime();
            // Calendar.compareTo returns 1 when now is later than expiry, so an expired ticket
            // gets the inactive icon whatever its type.
            if ((expireCal != null) && (now.compareTo(expireCal) == 1)) {
                i_ticketIcon.setImageResource(R.drawable.ic_ticket_inactive);
            } else {
                if (ticket.getType().equals("active")) {
                    i_ticketIcon.setImageResource(R.drawable.ic_ticket_active);
                } else {
                    i_ticketIcon.setImageResource(R.drawable.ic_ticket_inactive);
                }
            }
            TextView t_activationCount = (TextView) convertView.findViewById(R.id.activation_count);
            int activationCountMax = ticket.getActivationCountMax();
            // A max of 0 shows only the count, e.g. "3" plus the plural string. Otherwise it shows
            // count, slash and max, e.g. "2" slash "5", with singular or plural chosen by the max.
            if (activationCountMax == 0) {
                String activations = String.valueOf(ticket.getActivationCount()) + ((ticket.getActivationCount() == 1) ? getResources().getString(R.string.activation) : getResources().getString(R.string.activations));
                t_activationCount.setText(activations);
            } else {
                String activations = String.valueOf(ticket.getActivationCount()) + getResources().getString(R.string.slash) + String.valueOf(activationCountMax) + ((activationCountMax == 1) ? getResources().getString(R.string.activation) : getResources().getString(R.string.activations));
                t_activationCount.setText(activations);
            }
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTicketsHandler.listener = new GetTicketsListener();
        getEncryptionHandler.listener = new EncryptionListener();
        getServiceDayHandler.listener = new GetServiceDayListener();
        // External storage path, then a slash, the app name and "/images"; used for the ticket
        // artwork in getView.
        sdCardDirectoryImages = Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.slash) + getResources().getString(R.string.app_name) + "/images";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tickets, container, false);
        ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_my_tickets);
        // Loaded tickets are pruned before the adapter wraps ticketsList, so expired ones never
        // appear.
        ticketsList = StoredData.getInstance(getActivity()).getTickets();
        checkTickets();
        adapter = new TicketsArrayAdapter(getActivity(), R.layout.row_ticket, ticketsList);
        ListView l_ticketsList = (ListView) root.findViewById(R.id.tickets_list);
        l_ticketsList.setAdapter(adapter);
        l_ticketsList.setEmptyView(root.findViewById(R.id.no_tickets));
        l_ticketsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selected ticket goes into RuntimeData and its position into the intent, for
                // the pager to use.
                RuntimeData.getInstance().setCurrentTicket(ticketsList.get(position));
                Intent intent = new Intent(getActivity(), TicketPagerActivity.class);
                intent.putExtra("ticketPosition", position);
                startActivity(intent);
            }
        });
        Button b_purchaseTickets = (Button) root.findViewById(R.id.purchase_tickets);
        b_purchaseTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TicketPurchaseActivity.class));
            }
        });
        return root;
    }

    /**
     * Restores this page's help layout when the pager returns here.
     */
    protected void onPageSelected() {
        ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_my_tickets);
    }

    /**
     * Syncs only when online and not already syncing. When offline, it falls back to reloading
     * from storage.
     */
    public void onSyncSuccess() {
        if (Utilities.isOnline(getActivity())) {
            if (!syncing) {
                syncing = true;
                GetTicketsService ticketsService = new GetTicketsService(getActivity(), getTicketsHandler);
                ticketsService.execute();
            }
        } else {
            onSyncFailed();
        }
    }

    /**
     * Rebuilds the rows from stored tickets without a network call, then runs the same dialog
     * handshake as a finished sync.
     */
    public void onSyncFailed() {
        adapter.clear();
        ticketsList = StoredData.getInstance(getActivity()).getTickets();
        sortTickets();
        int size = ticketsList.size();
        for (int i = 0; i < size; i++) {
            adapter.add(ticketsList.get(i));
        }
        if (tokensReady) {
            ((BaseActivity) getActivity()).dismissProgressDialog();
            tokensReady = false;
        } else {
            showProgressForTokens = true;
        }
    }

    /**
     * Whichever of this and sync completion comes second dismisses the dialog. GetTokensService is
     * started again each time.
     */
    public void onTokensFinished() {
        tokensReady = true;
        if (showProgressForTokens) {
            ((BaseActivity) getActivity()).dismissProgressDialog();
            showProgressForTokens = false;
        }
        getActivity().startService(new Intent(getActivity(), GetTokensService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each handler gets the current activity and resumes. They are paused in onPause and their
        // activity is cleared in onDestroy.
        getTicketsHandler.setActivity(getActivity());
        getTicketsHandler.resume();
        getEncryptionHandler.setActivity(getActivity());
        getEncryptionHandler.resume();
        getServiceDayHandler.setActivity(getActivity());
        getServiceDayHandler.resume();
        // A failure to register is printed and otherwise ignored.
        try {
            getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getTicketsHandler.pause();
        getEncryptionHandler.pause();
        getServiceDayHandler.pause();
        try {
            // Unregistering a receiver that isn't registered throws. The exception is printed and
            // ignored.
            getActivity().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getTicketsHandler.setActivity(null);
        getEncryptionHandler.setActivity(null);
        getServiceDayHandler.setActivity(null);
    }

    /**
     * First stage of the sync chain. It refreshes the rows from storage, then starts the
     * encryption key stage.
     */
    private class GetTicketsListener implements ThreadHandler.ThreadListener {
        @Override
        public void threadSuccess() {
            adapter.clear();
            ticketsList = StoredData.getInstance(getActivity()).getTickets();
            sortTickets();
            int size = ticketsList.size();
            for (int i = 0; i < size; i++) {
                adapter.add(ticketsList.get(i));
            }
            GetEncryptionKeysService encryptionKeyService = new GetEncryptionKeysService(getActivity(), getEncryptionHandler);
            encryptionKeyService.execute();
        }

        @Override
        public void threadError(Message msg) {
            // An error still reloads stored tickets and continues the chain, so syncing is
            // eventually cleared.
            threadSuccess();
        }
    }

    /**
     * Active tickets whose activation time plus live minutes has passed become inactive unless
     * already history; e.g. activated 10:00 with 90 live minutes turns inactive after 11:30.
     * Tickets past expiration are appended to history and dropped. Survivors replace the stored
     * ticket list.
     */
    private void checkTickets() {
        List<Ticket> tempList = new ArrayList<Ticket>();
        for (Ticket ticket: ticketsList) {
            Calendar now = Calendar.getInstance();
            if (ticket.getType().equals("active")) {
                Calendar liveCal = Calendar.getInstance();
                liveCal.setTime(ticket.getActivationDateTime().getTime());
                liveCal.add(Calendar.MINUTE, ticket.getActivationLiveTime());
                if ((now.compareTo(liveCal) == 1) && !ticket.isHistory()) {
                    ticket.setType("inactive");
                }
            }
            Calendar expireCal = ticket.getExpirationDateTime();
            if ((expireCal != null) && (now.compareTo(expireCal) == 1)) {
                ticket.setType("inactive");
                ticket.setIsHistory(true);
                // History is reloaded, appended and committed once per expired ticket.
                List<Ticket> history = StoredData.getInstance(getActivity()).getTicketHistory();
                history.add(ticket);
                StoredData.setTicketHistory(history);
                StoredData.getInstance(getActivity()).commitTicketHistory();
            } else {
                tempList.add(ticket);
            }
        }
        ticketsList = tempList;
        StoredData.setTickets(ticketsList);
        StoredData.getInstance(getActivity()).commitTickets();
    }

    /**
     * Second stage: after encryption keys, successful or not, starts the service-day fetch.
     */
    private class EncryptionListener implements ThreadHandler.ThreadListener {
        @Override
        public void threadSuccess() {
            GetServiceDayService serviceDayService = new GetServiceDayService(getActivity(), getServiceDayHandler);
            serviceDayService.execute();
        }

        @Override
        public void threadError(Message msg) {
            threadSuccess();
        }
    }

    /**
     * Last stage: ends the sync and takes part in the progress dialog handshake.
     */
    private class GetServiceDayListener implements ThreadHandler.ThreadListener {
        @Override
        public void threadSuccess() {
            // Cleared here so the next onSyncSuccess can start a new chain.
            syncing = false;
            if (tokensReady) {
                ((BaseActivity)getActivity()).dismissProgressDialog();
                tokensReady = false;
            } else {
                showProgressForTokens = true;
            }
        }

        @Override
        public void threadError(Message msg) {
            threadSuccess();
        }
    }

    /**
     * Orders by activation millis, newest first; e.g. 2000 sorts before 1000. The order is then
     * persisted, so storage matches the rows.
     */
    private void sortTickets() {
        Collections.sort(ticketsList, new Comparator<Ticket>(){
            public int compare(Ticket lhs, Ticket rhs) {
                Long lMillis = lhs.getActivatedMillis();
                Long rMillis = rhs.getActivatedMillis();
                return rMillis.compareTo(lMillis);
            }
        });
        StoredData.setTickets(ticketsList);
        StoredData.getInstance(getActivity()).commitTickets();
    }
}
