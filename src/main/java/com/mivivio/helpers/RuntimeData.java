package com.mivivio.helpers;

import android.content.Intent;

import com.mivivio.models.AppException;
import com.mivivio.models.PaymentToken;
import com.mivivio.models.RegisteredDevice;
import com.mivivio.models.Ticket;
import com.mivivio.models.TicketEvent;
import com.mivivio.xml.data.Advertisement;
import com.mivivio.xml.data.BusAgency;
import com.mivivio.xml.data.Station;
import com.mivivio.xml.data.TransitMap;
import com.mivivio.xml.data.TransitStop;
import com.mivivio.xml.data.TripStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to persist some TTP related data for current run of the app.
 *
 */

public class RuntimeData {

  // Current instance of RuntimeData. Needs to reset at the end of app session
  private static RuntimeData instance;
  // results from getTransitStops server request
  private List<TransitStop> transitStopsList;
  // results from getStations server request
  private List<Station> stationsList;
  // results from getAdvisories server request
  private List<String> advisoriesList;
  // results from getMaps server request
  private List<TransitMap> mapsList;
  // results from getAdvertisement server request
  private Advertisement advertisement;
  // last Ticket updated from server, or being created
  private Ticket currentTicket;
  // user's GoogleAuth token (for server requests)
  private String googleAuthToken;
  // copy of Intent used to create google AuthToken
  private Intent googleIntent;
  /**
   * Stored exactly as given by setGoogleAccountInfo; this class does no formatting, and the value
   * is null until set.
   */
  private String googleAccountInfo;
  private List<BusAgency> busAgenciesList;
  private List<TripStep> tripStepsList;
  private List<AppException> appExceptionsList;
  private List<TicketEvent> ticketEvents;
  private List<String> appMessagesList;
  private List<PaymentToken> paymentTokens;
  /**
   * getCurrentPaymentToken replaces null here with a new PaymentToken, so that getter never
   * returns null.
   */
  private PaymentToken currentPaymentToken;
  private List<RegisteredDevice> registeredDevices;

  /**
   * @return - current instance of {@link RuntimeData}, creating a new instance if none already
   * existed
   */
  public static RuntimeData getInstance() {
    // Creates the singleton on first use. Every caller shares this one object until reset() swaps
    // it.
    if (instance == null) {
      instance = new RuntimeData();
    }
    return instance;
  }

  /**
   * reset to new instance of {@link RuntimeData} at end of app session.
   */
  public void reset() {
    // Replaces only the static reference. The object reset() is called on keeps its data, and
    // references obtained earlier still see the old values, so call getInstance() again
    // afterwards.
    instance = new RuntimeData();
  }

  /**
   * @return - list of transitStops saved from last server request
   */
  public List<TransitStop> getTransitStops() {
    // Lazily creates an empty list so callers never get null. The returned list is the stored one,
    // so adding to it changes the cached data.
    if (transitStopsList == null) {
      transitStopsList = new ArrayList<TransitStop>();
    }
    return transitStopsList;
  }

  /**
   * @param stops - list of transitStops received from server
   */
  public void setTransitStops(List<TransitStop> stops) {
    transitStopsList = stops;
  }

  /**
   * @return - list of stations saved from last server request
   */
  public List<Station> getStations() {
    if (stationsList == null) {
      stationsList = new ArrayList<Station>();
    }
    return stationsList;
  }

  /**
   * @param stations - list of stations received from server
   */
  public void setStations(List<Station> stations) {
    stationsList = stations;
  }

  /**
   * @return - list of advisories saved from last server request
   */
  public List<String> getAdvisories() {
    if (advisoriesList == null) {
      advisoriesList = new ArrayList<String>();
    }
    return advisoriesList;
  }

  /**
   * @param advisories - list of advisories received from server
   */
  public void setAdvisories(List<String> advisories) {
    advisoriesList = advisories;
  }

  /**
   * @return - list of transitMaps saved from last server request
   */
  public List<TransitMap> getMaps() {
    if (mapsList == null) {
      mapsList = new ArrayList<TransitMap>();
    }
    return mapsList;
  }

  /**
   * @param maps - list of maps received from server
   */
  public void setMaps(List<TransitMap> maps) {
    mapsList = maps;
  }

  /**
   * @return - most recent {@link Advertisement} received from server
   */
  public Advertisement getAdvertisement() {
    if (advertisement == null) {
      // Placeholder with all five fields null. It is cached, so later calls return the same object
      // until setAdvertisement replaces it.
      advertisement = new Advertisement(null, null, null, null, null);
    }
    return advertisement;
  }

  /**
   * @param ad - {@link Advertisement} received from server
   */
  public void setAdvertisement(Advertisement ad) {
    advertisement = ad;
  }

  /**
   * @return - most recent {@link Ticket} updated or received from server
   */
  public Ticket getCurrentTicket() {
    // No default here: this returns null until setCurrentTicket is called, and again on a new
    // instance after reset().
    return currentTicket;
  }

  /**
   * @param ticket - {@link Ticket} received from server
   */
  public void setCurrentTicket(Ticket ticket) {
    currentTicket = ticket;
  }

  /**
   * @return - users GoogleAuth token used in server transmissions
   */
  public String getGoogleAuthToken() {
    // Null until set; this class neither fetches nor refreshes the token.
    return googleAuthToken;
  }

  /**
   * @param authToken - GoogleAuth token
   */
  public void setGoogleAuthToken(String authToken) {
    googleAuthToken = authToken;
  }

  /**
   * @return - Intent that was used to retrieve user's GoogleAuth token
   */
  public Intent getGoogleIntent() {
    return googleIntent;
  }

  /**
   * @return - user's GoogleAccount info, formatted for server transmission
   */
  public String getGoogleAccountInfo() {
    return googleAccountInfo;
  }

  /**
   * @param accountInfo - user's GoogleAccount info, to be formatted for server transmission
   *                    and saved
   */
  public void setGoogleAccountInfo(String accountInfo) {
    googleAccountInfo = accountInfo;
  }

  /**
   * @param intent - intent used to retrieve user's GoogleAuth info
   */
  public void setGoogleIntent(Intent intent) {
    googleIntent = intent;
  }

    /**
     * @return - BusAgencies received from server
     */
    public List<BusAgency> getBusAgencies() {
        if (busAgenciesList == null) {
            busAgenciesList = new ArrayList<BusAgency>();
        }
        return busAgenciesList;
    }

    /**
     * @param agencies - list of BusAgencies to set
     */
    public void setBusAgencies(List<BusAgency> agencies) {
        busAgenciesList = agencies;
    }

    /**
     * @return - TripSteps received from server
     */
    public List<TripStep> getTripSteps() {
        if (tripStepsList == null) {
            tripStepsList = new ArrayList<TripStep>();
        }
        return tripStepsList;
    }

    /**
     * @param steps - TripSteps received from server
     */
    public void setTripSteps(List<TripStep> steps) {
        tripStepsList = steps;
    }

    public List<AppException> getAppExceptions() {
    if (appExceptionsList == null) {
      appExceptionsList = new ArrayList<AppException>();
    }
    return appExceptionsList;
  }

  public void setAppExceptions(List<AppException> ae) {
    appExceptionsList = ae;
  }
    
    public List<TicketEvent> getTicketEvents() {
        if (ticketEvents == null) {
            ticketEvents = new ArrayList<TicketEvent>();
        }
        return ticketEvents;
    }

    public void setTicketEvents(List<TicketEvent> ticketEvents) {
        this.ticketEvents = ticketEvents;
    }
    
    
    public List<String> getAppMessages() {
        if (appMessagesList == null) {
            appMessagesList = new ArrayList<String>();
        }
        return appMessagesList;
    }

    public void setAppMessages(List<String> appMessages) {
        this.appMessagesList = appMessages;
    }
    
    public List<PaymentToken> getPaymentTokens() {
        if (paymentTokens == null) {
            paymentTokens = new ArrayList<PaymentToken>();
        }
        return paymentTokens;
    }

    public void setPaymentTokens(List<PaymentToken> paymentTokens) {
        this.paymentTokens = paymentTokens;
    }
    
    public PaymentToken getCurrentPaymentToken() {
        if (currentPaymentToken == null) {
            // The default token is created once and cached. A null check on the result therefore
            // cannot tell whether a token was ever set.
            currentPaymentToken = new PaymentToken();
        }
        return currentPaymentToken;
    }

    public void setCurrentPaymentToken(PaymentToken ct) {
        currentPaymentToken = ct;
    }

    public List<RegisteredDevice> getRegisteredDevices() {
        if (registeredDevices == null) {
            registeredDevices = new ArrayList<RegisteredDevice>();
        }
        return registeredDevices;
    }

    public void setRegisteredDevices(List<RegisteredDevice> registeredDevices) {
        this.registeredDevices = registeredDevices;
    }
    
}
