/*
 * Keeps one shared queue of tickets to activate, stored through StoredData: adding a ticket
 * appends it to the stored list, sets that list and commits it, while syncing walks the queue and
 * logs each ticket id.
 */
package com.mivivio.helpers;

import android.app.Activity;

import com.mivivio.models.Ticket;

import java.util.List;

public class TicketActivateQueue {
    private static TicketActivateQueue instance;

    private Activity activity;


    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static TicketActivateQueue getInstance(){
        if (instance == null) {
            instance = new TicketActivateQueue();
        }

        return instance;
    }


    public List<Ticket> getTicketQueue(){
        return StoredData.getInstance(activity).getTicketsQueue();
    }

    public void addTicket(Ticket ticket){
        List<Ticket> ticketQueue = getTicketQueue();

        ticketQueue.add(ticket);
        StoredData.setTickets(ticketQueue);
        StoredData.getInstance(activity).commitTickets();
    }

    public void syncTicketActivations(){
        List<Ticket> ticketQueue = getTicketQueue();

        // Only logs each queued ticket id; the stored queue is not changed here.
        for (Ticket ticket : ticketQueue){
            MyLog.e(TicketActivateQueue.class.getSimpleName(), "Activating " + ticket.getId());
        }
    }
}
