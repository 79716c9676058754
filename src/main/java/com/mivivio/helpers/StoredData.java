package com.mivivio.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivivio.models.Ticket;
import com.mivivio.models.UserData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * structure for storing App's fixed data not relying on current App runtime.
 */
public class StoredData {
  private static final String TAG = StoredData.class.getSimpleName();

  // Current instance of StoredData. Needs to update at the end of app session
  private static StoredData instance;
  /**
   * All state is static, so every StoredData instance shares these values, including one made by
   * reset().
   */
  private static SharedPreferences sharedPrefs;
  private static Context context;
  private static Gson gson;

  public static final String KEY_USER_DATA = "userData";
  public static final String KEY_TICKETS_LIST = "ticketsList";
  public static final String KEY_TICKETS_QUEUE = "ticketsQueue";
  public static final String KEY_TICKETS_HISTORY_LIST = "ticketsHistoryList";

  private static UserData userData;
  private static List<Ticket> ticketsList;
  private static List<Ticket> ticketsQueue;
  private static List<Ticket> ticketHistoryList;


  /**
   * @param ctx - implementing context
   * @return current StoredData instance, creating instance if none previously exists
   */
  public static StoredData getInstance(Context ctx) {
    if (instance == null) {
      instance = new StoredData();
      // Gson is created only together with the first instance; reset() does not recreate it.
      gson = new Gson();
    }
    // Overwritten on every call, so all methods use the most recently passed context. The
    // "MiviVio" preferences file is also used by Utilities.
    context = ctx;

    return instance;
  }

  /**
   * resets new instance of StoredData at end of session
   */
  public void reset() {
    instance = new StoredData();
  }

  /**
   * @return UserData stored on phone
   */
  public UserData getUserData() {
    // Always re-reads preferences, replacing any value from setUserData that was not committed
    // yet. Call commitUserData before the next getUserData.
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    String temp = sharedPrefs.getString(KEY_USER_DATA, "");
    if (temp.length() > 0) {
      userData = gson.fromJson(temp, UserData.class);
    } else {
      // For a missing or empty entry, a default UserData is written back, so the key exists after
      // the first read.
      userData = new UserData();
      commitUserData();
    }
    return userData;
  }

  /**
   * @param data UserData to keep until the next commit
   */
  public static void setUserData(UserData data) {
    userData = data;
  }

  /**
   * saves stored UserData on phone
   */
  public void commitUserData() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    String userDataStr = gson.toJson(userData);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString(KEY_USER_DATA, userDataStr);
    // commit() writes synchronously; its boolean result is ignored.
    editor.commit();
  }

  /**
   * deletes UserData preference
   */
  public void removeUserData() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    // Only the stored entry is removed. The static userData keeps its value until the next
    // getUserData, which then recreates a default.
    editor.remove(KEY_USER_DATA);
    editor.commit();
  }

  /**
   * @return TicketList stored on phone
   */
  public List<Ticket> getTickets() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    String temp = sharedPrefs.getString(KEY_TICKETS_LIST, "");
    if (temp.length() > 0) {
      Type listType = new TypeToken<List<Ticket>>() {}.getType();
      // If a null list was committed, the stored text is "null" and Gson returns null here.
      ticketsList = gson.fromJson(temp, listType);
    } else {
      ticketsList = new ArrayList<Ticket>();
      commitTickets();
    }
    return ticketsList;
  }

  /**
   * @param tickets ticket list to keep until the next commit
   */
  public static void setTickets(List<Ticket> tickets) {
    ticketsList = tickets;
  }

  /**
   * saves stored Ticket List on phone
   */
  public void commitTickets() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    String ticketsListStr = gson.toJson(ticketsList);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString(KEY_TICKETS_LIST, ticketsListStr);
    editor.commit();
  }

  /**
   * deletes save tickets preference
   */
  public void removeTickets() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.remove(KEY_TICKETS_LIST);
    editor.commit();
  }



  /**
   * @return TicketList stored on phone
   */
  public List<Ticket> getTicketsQueue() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    String temp = sharedPrefs.getString(KEY_TICKETS_QUEUE, "");
    if (temp.length() > 0) {
      Type listType = new TypeToken<List<Ticket>>() {}.getType();
      ticketsQueue = gson.fromJson(temp, listType);
    } else {
      ticketsQueue = new ArrayList<Ticket>();
      commitTicketsQueue();
    }
    MyLog.e(TAG, "getTicketsQueue size: " + String.valueOf(ticketsQueue.size()));
    return ticketsQueue;
  }

  public int getTicketsQueueSize(){
    // Reads and parses the stored queue on every call rather than using the cached list.
    return getTicketsQueue().size();
  }

  /**
   * @param tickets ticket queue to keep until the next commit
   */
  public static void setTicketsQueue(List<Ticket> tickets) {
    ticketsQueue = tickets;
    // The list must not be null, since this log line reads its size.
    MyLog.e(TAG, "setTicketsQueue new size: " + String.valueOf(ticketsQueue.size()));
  }

  /**
   * saves stored Ticket List on phone
   */
  public void commitTicketsQueue() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    String ticketsListStr = gson.toJson(ticketsQueue);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString(KEY_TICKETS_QUEUE, ticketsListStr);
    editor.commit();
  }

  /**
   * deletes save tickets preference
   */
  public void removeTicketsQueue() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.remove(KEY_TICKETS_QUEUE);
    editor.commit();
  }

  /**
   * @return TicketList stored on phone
   */
  public List<Ticket> getTicketHistory() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    String temp = sharedPrefs.getString(KEY_TICKETS_HISTORY_LIST, "");
    if (temp.length() > 0) {
      Type listType = new TypeToken<List<Ticket>>() {}.getType();
      ticketHistoryList = gson.fromJson(temp, listType);
    } else {
      ticketHistoryList = new ArrayList<Ticket>();
      commitTicketHistory();
    }
    return ticketHistoryList;
  }

  /**
   * @param tickets ticket history to keep until the next commit
   */
  public static void setTicketHistory(List<Ticket> tickets) {
    ticketHistoryList = tickets;
  }

  /**
   * saves stored Ticket History List on phone
   */
  public void commitTicketHistory() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    String ticketsListStr = gson.toJson(ticketHistoryList);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString(KEY_TICKETS_HISTORY_LIST, ticketsListStr);
    editor.commit();
  }

  /**
   * deletes save ticket history preference
   */
  public void removeTicketHistory() {
    sharedPrefs = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.remove(KEY_TICKETS_HISTORY_LIST);
    editor.commit();
  }

}
