/*
 * Gives the app a single session object for signalling and hands each call to a handler chosen by
 * session type. addObserver must come first: it creates a P2pHandler for P2P and a RelayHandler
 * otherwise. Until then, the forwarding methods do nothing, getWits returns null and getState
 * reports DISCONNECTED. connect adds an RSA-encrypted query to the server URL. SessionBase holds
 * the handler contract: connecting, disconnecting, releasing, listing wits and taking messages are
 * abstract, while the sending methods default to doing nothing.
 */
package com.beltetec.sdk;

import com.beltetec.sdk.exceptions.SessionConnectException;
import com.beltetec.sdk.tools.L;
import com.beltetec.sdk.tools.Util;

import java.util.ArrayList;

import org.json.JSONObject;

public class Session {
  private L logger;
  private RTCat rtCat;
  private String tokenId;
  private SessionBase impl;
  private String serverUrl;
  private boolean encrypt;
  private String sessionKey = null;
  private SessionType sessionType;
  private final String tag = "Session";


  /**
   * The label is the value sent as "type" in the connect query.
   */
  public enum SessionType {

    P2P("p2p"), REL("rel");
    private String label;


    SessionType(String label) {
      this.label = label;
    }

    public String toString() {
      return label;
    }

    public static SessionType getType(String str){
      // Only "rel" maps to REL; any other string gives P2P, and null throws NullPointerException.
      if(str.equals(REL.toString()))  return REL;
      else return P2P;
    }
  }


  abstract static class SessionBase {
    protected RTCat rtCat;
    protected SessionObserver observer;
    /**
     * Each handler starts out DISCONNECTED; getState reads this field.
     */
    public Configs.ConnectState state;

    public SessionBase(RTCat rtCat, SessionObserver observer) {
      this.state = Configs.ConnectState.DISCONNECTED;
      this.rtCat = rtCat;
      this.observer = observer;
    }

    public abstract void release();

    public abstract void connect(String url, int timeout);

    public abstract void disconnect();

    /**
     * The sending and messaging methods have empty bodies, so a handler that does not override one
     * silently ignores that call.
     */
    public void sendTo(LocalStream localStream, boolean data, JSONObject attr, String to) {

    }

    public void link(LocalStream localStream) {

    }

    public void sendTo(Sender sender, String to) {

    }

    public void send(LocalStream localStream, boolean data, JSONObject attr) {

    }

    public void send(Sender sender) {

    }

    public void sendMessage(String to, String content) {

    }

    public void broadcastMessage(String msg) {

    }

    public abstract ArrayList getWits();

    public abstract void onMessage(String from, JSONObject message);

    public Configs.ConnectState getState() {
      return this.state;
    }

    /**
     * Tells the observer that the connection to the signalling server could not be made.
     */
    protected void connectFailed(Exception e) {
      if (observer != null) {
        // The exception is wrapped in SessionConnectException, and only its message string reaches
        // the observer.
        observer.error(new SessionConnectException(e).getMessage());
      }
    }
  }


  /**
   * Package-private, so the app gets sessions from SDK code rather than building them; encrypt is
   * only passed on in the connect query.
   */
  Session(String tokenId, SessionType type, String serverUrl, RTCat rtCat, L logger, boolean encrypt) {
    this.logger = logger;
    this.sessionType = type;
    this.rtCat = rtCat;
    this.serverUrl = serverUrl;
    this.tokenId = tokenId;
    this.encrypt = encrypt;
  }


  public interface SessionObserver {
    void in(String token); // when someone is coming

    void out(String token); // when someone leaves

    void connected(ArrayList wits); // when connected

    void remote(Receiver receiver); // pass receiver object

    void local(Sender sender);

    void message(String from, String content);

    // when error happens
    void error(String error);

    void close();
  }


  /*
  * add session observer
  * */
  public void addObserver(SessionObserver observer) {
    logger.l(L.VERBOSE, "session addobserver");
    if (sessionType == SessionType.P2P) {
      // Each call builds a new handler bound to this observer and replaces impl.
      impl = new P2pHandler(logger, observer, rtCat);
    } else {
      impl = new RelayHandler(logger, observer, rtCat);
    }
  }


  /*
  * connect to server
  * with an encrypted query
  * */
  public void connect() {
    if (impl != null) {
      // The query holds tokenId, the encrypt flag and the type label, and is RSA-encrypted before
      // it is added to the URL.
      String query = "tokenId=" + tokenId + "&encrypt=" + encrypt + "&type=" + sessionType.toString();
      String authString = Util.RSAEncrypt(query);
      // The server is given the encrypted string as the single "query" parameter, and the handler
      // connects with Configs.SESSION_TIMEOUT.
      String finalUrl = serverUrl + "?query=" + authString;
      impl.connect(finalUrl, Configs.SESSION_TIMEOUT);
    }
  }


  /*
  send local stream
  * */
  public void send(LocalStream localStream, boolean data, JSONObject attr) {
    if (impl != null) {
      impl.send(localStream, data, attr);
    }
  }


  /*
  send local stream
  * */
  public void send(Sender sender) {
    if (impl != null) {
      impl.send(sender);
    }
  }

  /*
  send local stream to a given user
  * */
  public void sendTo(LocalStream localStream, boolean data, JSONObject attr, String to) {
    if (impl != null) {
      impl.sendTo(localStream, data, attr, to);
    }
  }

  /*
  send local stream to a given user
  * */
  public void sendTo(Sender sender, String to) {
    if (impl != null) {
      impl.sendTo(sender, to);
    }
  }

  /*
  * release resources
  * */
  public void disconnect() {
    if (impl != null) {
      impl.disconnect();
    }
  }


  // send a message to a given user
  public void sendMessage(String to, String msg) {
    if (impl != null) {
      impl.sendMessage(to, msg);
    }
  }

  /**
   * The to argument is not used; the handler receives only msg.
   */
  public void broadcastMessage(String to, String msg) {
    if (impl != null) {
      impl.broadcastMessage(msg);
    }
  }

  /*
  * link local stream
  * */
  public void link(LocalStream localStream) {
    if (impl != null) {
      impl.link(localStream);
    }
  }


  /*
  get connected users
  * */
  public ArrayList getWits() {
    if (impl != null) {
      // Returns null, not an empty list, when addObserver has not been called.
      return impl.getWits();
    } else return null;
  }


  public Configs.ConnectState getState() {
    if (impl != null) {
      return impl.getState();
    } else {
      return Configs.ConnectState.DISCONNECTED;
    }
  }
}
