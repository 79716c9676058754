/*
 * Lets the user pick a stored-value ticket from the locally cached ticket list, see its balance,
 * and credit it by a fixed amount after confirming. onCreateView builds both spinners from
 * StoredData, and when that cache is empty it first fetches tickets and, on success, swaps in a
 * fresh instance so the spinners are rebuilt. Selecting a ticket starts a balance lookup whose
 * listener shows the cached amount, and a successful credit triggers another lookup for the same
 * ticket. The three ThreadHandlers route service results to the inner listeners and follow the
 * fragment's resume, pause and destroy calls.
 */
package com.mivivio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetTicketsService;
import com.mivivio.services.StoredValueCreditService;
import com.mivivio.services.StoredValueLookupService;
import com.mivivio.services.ThreadHandler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class StoredValueFragment extends TaggedFragment implements AdapterView.OnItemSelectedListener {

    public static final String TAG = StoredValueFragment.class.getSimpleName();


    /**
     * There is one handler per service so each result reaches its own listener, and onResume,
     * onPause and onDestroy drive all three together.
     */
    private ThreadHandler storedValueLookupHandler = new ThreadHandler();
    private ThreadHandler storedValueCreditHandler = new ThreadHandler();
    private ThreadHandler getTicketsHandler = new ThreadHandler();

    private Spinner ticketSpinner;
    private Spinner valueSpinner;
    private TextView dollarValue;

    /**
     * These are parallel lists: ticketChoices and ticketChoicesDisplayText share indexes, as do
     * valueChoices and valueChoicesDisplayText, so one spinner position indexes both lists of a
     * pair.
     */
    private List<Ticket> ticketChoices;
    private List<String> ticketChoicesDisplayText;
    private List<String> valueChoices;
    private List<String> valueChoicesDisplayText;

    private ArrayAdapter<String> ticketAdapter;
    private ArrayAdapter<String> valueAdapter;

    /**
     * This is the position in valueChoices picked in the value spinner. It starts at 0, the blank
     * entry, so the add button does nothing until a real amount is chosen.
     */
    private int valueIndex;
    /**
     * This is the ticket picked in the ticket spinner. It is set only by onItemSelected and is
     * read by the lookup, credit and display steps.
     */
    private Ticket currentTicket;

    public StoredValueFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_stored_value, container, false);

        // The listener for getTicketsHandler is set only below, when a fetch is actually started.
        storedValueLookupHandler.listener = new StoredValueLookupListener();
        storedValueCreditHandler.listener = new StoredValueCreditListener();

        ticketSpinner = (Spinner) root.findViewById(R.id.ticket_spinner);
        valueSpinner = (Spinner) root.findViewById(R.id.value_spinner);
        dollarValue = (TextView) root.findViewById(R.id.dollar_value);

        ticketChoices = new ArrayList<Ticket>();
        ticketChoicesDisplayText = new ArrayList<String>();
        valueChoices = new ArrayList<String>();
        valueChoicesDisplayText = new ArrayList<String>();

        // Index 0 is a blank entry that stands for no amount chosen. The others are whole-dollar
        // amounts, parsed with Double.parseDouble when credited.
        valueChoices.add("");
        valueChoices.add("10");
        valueChoices.add("20");
        valueChoices.add("50");

        List<Ticket> temporaryTickets = StoredData.getInstance(getActivity()).getTickets();
        // With an empty cache the fetch runs in the background. The loops below then see no
        // tickets and neither dialog branch fires, so the screen stays empty until
        // GetTicketsListener replaces this fragment.
        if (temporaryTickets.size() < 1) {
            getTicketsHandler.listener = new GetTicketsListener();
            ((BaseActivity) getActivity()).showProgressDialog();
            GetTicketsService ticketsService = new GetTicketsService(getActivity(), getTicketsHandler);
            ticketsService.execute();
        }
        //StoredValueChoices
        for (Ticket ticket : temporaryTickets) {
            // Only stored-value tickets are offered. The label is the type description with the id
            // in parentheses, so a ticket with description Monthly and id 42 shows as Monthly(42).
            if (ticket.storedValue()) {
                ticketChoices.add(ticket);
                ticketChoicesDisplayText.add(ticket.getTicketTypeDesc() + "(" + ticket.getId() + ")");
            }
        }
        // Labels are built in the same order as the values: the blank stays blank, 10 becomes $10,
        // 20 becomes $20 and 50 becomes $50.
        for (String choice : valueChoices) {
            if (!choice.equals("")){
                valueChoicesDisplayText.add("$" + choice);
            }
            else{
                valueChoicesDisplayText.add(""); }
        }
        // Tickets exist but none supports stored value, so only a notice is shown and no adapters,
        // listeners or add button are wired.
        if (ticketChoices.size() < 1 && temporaryTickets.size() > 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.stored_value))
                    .setMessage(getResources().getString(R.string.no_stored_value_ticket))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (ticketChoices.size() > 0) {
            ticketAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ticketChoicesDisplayText);
            ticketAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ticketSpinner.setAdapter(ticketAdapter);
            // This fragment handles selection for both spinners, and onItemSelected tells them
            // apart by adapter.
            ticketSpinner.setOnItemSelectedListener(this);
            valueAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, valueChoicesDisplayText);
            valueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            valueSpinner.setAdapter(valueAdapter);
            valueSpinner.setOnItemSelectedListener(this);

            // Adds the selected value to the current ticket after confirmation
            Button addbutton = (Button) root.findViewById(R.id.button);
            addbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank selection at index 0 is ignored and no dialog is shown.
                    if (!valueChoices.get(valueIndex).equals("")) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.stored_value))
                                .setMessage(getResources().getString(R.string.confirm_add_value_msg_1) + " $" + valueChoices.get(valueIndex) + " " + getResources().getString(R.string.confirm_add_value_msg_2))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The amount is read from valueChoices at valueIndex when
                                        // the user confirms, so it matches the current spinner
                                        // choice; for example "20" becomes 20.0. The credit goes
                                        // to currentTicket's group and member ids.
                                        double value = Double.parseDouble(valueChoices.get(valueIndex));
                                        StoredValueCreditService storedValueCreditService = new StoredValueCreditService(getActivity(), storedValueCreditHandler,
                                                currentTicket.getTicketGroupId(), currentTicket.getMemberId(), value);
                                        storedValueCreditService.execute();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                }
            });
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each handler is given the current activity on every resume and paused in onPause, so all
        // three follow the fragment's visible lifetime.
        storedValueLookupHandler.setActivity(getActivity());
        storedValueLookupHandler.resume();
        storedValueCreditHandler.setActivity(getActivity());
        storedValueCreditHandler.resume();
        getTicketsHandler.setActivity(getActivity());
        getTicketsHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        storedValueLookupHandler.pause();
        storedValueCreditHandler.pause();
        getTicketsHandler.pause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity reference is cleared from each handler once the fragment is destroyed.
        storedValueLookupHandler.setActivity(null);
        storedValueCreditHandler.setActivity(null);
        getTicketsHandler.setActivity(null);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MyLog.e(TAG, parent.getAdapter().toString());
        // The adapters are compared to find which spinner fired. Choosing a ticket records it and
        // starts a balance lookup, whose result StoredValueLookupListener shows; choosing an
        // amount only stores its index.
        if (parent.getAdapter().equals(ticketAdapter)) {
            currentTicket = ticketChoices.get(position);

            StoredValueLookupService storedValueLookupService = new StoredValueLookupService(getActivity(), storedValueLookupHandler,
                    currentTicket.getTicketGroupId(), currentTicket.getMemberId());
            storedValueLookupService.execute();
        } else if (parent.getAdapter().equals(valueAdapter)) {
            valueIndex = position;
        }
    }

    /**
     * Finds the ticket by id in the current StoredData list and returns that copy's amount rather
     * than the amount on the object held since selection. If several match, the last one wins; if
     * none match, the passed ticket's own amount is returned.
     */
    private double getValueOfTicket(Ticket ticket) {
        List<Ticket> temporaryTickets = StoredData.getInstance(getActivity()).getTickets();
        for (Ticket localTicket : temporaryTickets) {
            if (localTicket.getId().equals(ticket.getId())) {
                ticket = localTicket;
            }
        }
        return ticket.getTicketAmount();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only logs, so currentTicket and valueIndex keep their previous values.
        MyLog.e(TAG, "Fail");
    }

    /**
     * Handles the ticket fetch that onCreateView starts when the cache is empty.
     */
    private class GetTicketsListener implements ThreadHandler.ThreadListener {

        @Override
        public void threadSuccess() {
            ((BaseActivity) getActivity()).dismissProgressDialog();
            List<Ticket> temporaryTickets = StoredData.getInstance(getActivity()).getTickets();
            // Replacing this fragment with a new instance reruns onCreateView against the now
            // filled cache. If that cache holds no stored-value ticket, the new instance shows its
            // own notice.
            if (temporaryTickets.size() > 0) {
                StoredValueFragment fragment = new StoredValueFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_content, fragment)
                        .commit();
            } else {
                // The fetch succeeded but the cache is still empty, so the no-stored-value message
                // is reused.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.stored_value))
                        .setMessage(getResources().getString(R.string.no_stored_value_ticket))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

            }
        }

        @Override
        public void threadError(Message message) {
            // Dismisses the progress dialog shown before the fetch, then reports a connection
            // error.
            MyLog.e(TAG, "Failed TicketSync");
            ((BaseActivity) getActivity()).dismissProgressDialog();
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.connection_error_title))
                    .setMessage(getResources().getString(R.string.connection_error_msg))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }


    private class StoredValueLookupListener implements ThreadHandler.ThreadListener {

        @Override
        public void threadSuccess() {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            // Formats the amount as currency for the device locale; for example, 12.5 becomes
            // $12.50 in a US locale.
            dollarValue.setText(format.format(getValueOfTicket(currentTicket)));
        }

        @Override
        public void threadError(Message message) {
            MyLog.e(TAG, "Error \"" + message + "\" Happened");

            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.connection_error_title))
                    .setMessage(getResources().getString(R.string.connection_error_msg))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private class StoredValueCreditListener implements ThreadHandler.ThreadListener {

        @Override
        public void threadSuccess() {
            // Resets the amount spinner to the blank entry, then refreshes the balance of the same
            // ticket through the lookup handler.
            valueSpinner.setSelection(0);
            StoredValueLookupService storedValueLookupService = new StoredValueLookupService(getActivity(), storedValueLookupHandler,
                    currentTicket.getTicketGroupId(), currentTicket.getMemberId());
            storedValueLookupService.execute();
        }

        @Override
        public void threadError(Message message) {
            MyLog.e(TAG, "Error \"" + message + "\" Happened");
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.connection_error_title))
                    .setMessage(getResources().getString(R.string.connection_error_msg))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
