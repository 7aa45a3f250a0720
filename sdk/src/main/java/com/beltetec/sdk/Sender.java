/*
 * Sets up one outgoing WebRTC peer connection to a single remote id: the connection only sends the
 * local stream, and an optional data channel carries text messages and files of up to 10 MB.
 * setSignalListener starts it. initConnection builds the connection and asks for an offer,
 * SdpHandler sets that offer locally and hands it to the SignalListener, and setAnswer applies the
 * remote answer, after which any ICE candidates buffered so far are flushed. Nearly all work runs
 * as tasks queued on rtCat's executor. With server logging on and a local stream, timers sample
 * stats every second, log to the SenderObserver every second and report to the listener every ten
 * seconds; close stops all of it.
 */
package com.beltetec.sdk;

import android.util.Log;

import com.beltetec.sdk.tools.Util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Besides its own fields, this class reads and writes channelId, peerConnection, dataChannel,
 * connectState, timer, iceServers, attr and data, which come from BaseConnection; StatsTask
 * reaches rtCat through it.
 */
public class Sender extends BaseConnection {

  /**
   * Written as the "role" entry of every log and report JSON.
   */
  private String role = "sender";
  /**
   * Created in initConnection and passed to createOffer, setLocalDescription and
   * setRemoteDescription alike, so its onSetSuccess runs after both the local offer and the remote
   * answer are applied.
   */
  private SdpHandler sdpObserver;
  private SenderObserver observer;
  /**
   * Assigned only inside the task queued by setSignalListener; offers, candidates, reports, errors
   * and the closed event all go out through it.
   */
  private SignalListener signalListener;
  private String remoteId;
  /**
   * Both are created with the object and started by startTimers; closeAll cancels them and sets
   * them to null.
   */
  private Timer logTimer = new Timer(), reportTimer = new Timer();
  /**
   * All four are in kilobytes: bytes are bytesSent divided by 1024, and bitrates are the kilobyte
   * growth between two one-second samples.
   */
  private double videoBitrate = 0, audioBitrate = 0, videoBytes, audioBytes;
  // Local stream being sent.
  private LocalStream localStream;
  /**
   * frameRate is overwritten from the googFrameRateSent stats value on each video sample.
   */
  private int frameRate = 0, frameCount = 0;
  /**
   * Set to true by collectStats once ICE is COMPLETED and the stream has that kind of track; until
   * one is true, both timers emit nothing.
   */
  private boolean hasVideo = false, hasAudio = false;
  /**
   * Holds local ICE candidates found while connectState is DISCONNECTED; onSetSuccess sends them
   * in order and then sets this to null.
   */
  protected LinkedList pendingCandidates = new LinkedList();
  private double fileSize = 0;
  /**
   * 16384 bytes, the most file content placed in one binary data channel message.
   */
  private final int chunkSize = 16 * 1024;
  BufferedInputStream fileStream;

  /**
   * The channel id is a fresh random UUID for each Sender; no peer connection exists until
   * setSignalListener is called.
   */
  public Sender(String remoteId, JSONObject attr, boolean dataEnable, List iceServers, LocalStream localStream, RTCat rtCat) {
    super(UUID.randomUUID().toString(), rtCat, dataEnable,iceServers,attr);
    this.remoteId = remoteId;
    this.localStream = localStream;
  }


  /*********************
   * public interface
   **********************/

  public void addObserver(final SenderObserver senderObserver){
    // The observer is assigned inside a queued task, not on the caller's thread.
    rtCat.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        observer = senderObserver;
      }
    });
  }

  /**
   * Sends {"type":"message","content":msg} as a non-binary buffer; when there is no data channel,
   * or it is not OPEN, the message is dropped and no error is raised.
   */
  public void sendMessage(final String msg) {
    rtCat.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        JSONObject js = new JSONObject();
        try {
          js.put("type", "message");
          js.put("content", msg);
          if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            // String.getBytes() with no charset uses the platform default, which is UTF-8 on
            // Android.
            ByteBuffer byteBuffer = ByteBuffer.wrap(js.toString().getBytes());
            DataChannel.Buffer buf = new DataChannel.Buffer(byteBuffer, false);
            dataChannel.send(buf);
          }
        } catch (JSONException ex) {
          signalListener.onError(Errors.E40001);
        }
      }
    });
  }

  public void sendFile(final File file) {
    // 10 * 1024 * 1024 is 10485760 bytes. A larger file is rejected with E40007 on the caller's
    // thread, and nothing is queued.
    if (file.length() > 10 * 1024 * 1024) {
      signalListener.onError(Errors.E40007);
      return;
    }
    // Send file details, then the content in chunks; both are queued, so the details go first.
    sendFileInfo(file.getName(), file.length());
    rtCat.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        // When the channel is not open, no chunks are sent and no error is reported; the info
        // message queued earlier is dropped by the same check.
        if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
          // Kept in a field because the progress percentage below divides by it.
          fileSize = file.length();
          try {
            fileStream = new BufferedInputStream(new FileInputStream(file));
            double remainSize = fileSize;
            // Loop on remaining bytes, not on end of stream. For a 40000 byte file the reads are
            // 16384, 16384 and 7232. A read error, or an end of stream before them (the file
            // shrank), reports E40006 and ends the transfer.
            while (remainSize > 0) {
              byte[] fileContent;
              int readCount;
              try {
                if (remainSize > chunkSize) {
                  fileContent = new byte[chunkSize];
                  readCount = fileStream.read(fileContent, 0, chunkSize);
                } else {
                  // Here remainSize is at most 16384, so the int cast loses nothing.
                  fileContent = new byte[(int) remainSize];
                  readCount = fileStream.read(fileContent, 0, (int) remainSize);
                }
                if (readCount < 0) {
                  throw new EOFException();
                }
                // remainSize drops by the bytes actually read, not by the array length.
                remainSize -= readCount;
                ByteBuffer byteBuffer = ByteBuffer.wrap(fileContent);
                // The true flag marks file content as binary, which keeps it apart from the JSON
                // control messages, which are sent as text.
                DataChannel.Buffer buf = new DataChannel.Buffer(byteBuffer, true);
                dataChannel.send(buf);
                if (observer != null) {
                  // Progress is integer-truncated. For a 40000 byte file, the chunks leave 23616,
                  // 7232 and 0 bytes, giving 40, 81 and 100.
                  observer.fileSending((int) ((fileSize - remainSize) / fileSize * 100));
                }
                Log.i("SendFile", "sendByteSize: " + fileContent.length + " ReadCount: " + readCount + " RemainderSize: " + remainSize);
              } catch (IOException e) {
                signalListener.onError(Errors.E40006);
                // Breaking here leaves remainSize above zero, so fileFinished is not reported for
                // this transfer.
                break;
              }
            }
            fileStream.close();
            // fileFinished fires only when every byte was read; an early break reports E40006
            // instead.
            if (observer != null && remainSize <= 0) {
              observer.fileFinished();
            }
          } catch (IOException e) {
            signalListener.onError(Errors.E40006);
          }
        }
      }
    });
  }

  /**
   * Sends {"type":"file","name":name,"size":size} as a text buffer, and only when the data channel
   * is OPEN.
   */
  private void sendFileInfo(final String name, final double size) {
    rtCat.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        JSONObject js = new JSONObject();
        try {
          js.put("type", "file");
          js.put("name", name);
          js.put("size", size);
          if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(js.toString().getBytes());
            DataChannel.Buffer buf = new DataChannel.Buffer(byteBuffer, false);
            dataChannel.send(buf);
          }
        } catch (JSONException ex) {
          signalListener.onError(Errors.E40001);
        }
      }
    });

  }

  public String getTo() {
    return remoteId;
  }

  /**
   * Returns the same remoteId as getTo.
   */
  public String getReceiverToken() {
    return remoteId;
  }

  /**
   * Queued on the executor, so teardown happens after tasks already queued ahead of it.
   */
  public void close(){
    rtCat.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        closeAll();
      }
    });
  }


  /*****************************
   * package scope interface
   *  ****************************/

  protected void setSignalListener(final SignalListener listener) {
    rtCat.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        signalListener = listener;
      }
    });
    // The connection starts only once the listener is queued, so the offer always finds it.
    initConnection();
  }

  /**
   * Adds a remote ICE candidate, as candidate() does.
   */
  protected void addCandidate(JSONObject candidate) {
    candidate(candidate);
  }


  /********************
   * private methods
   *********************/

  private void startTimers(){
    // StatsTask fires every 1000 ms starting at once, and each tick queues collectStats on the
    // executor.
    timer.schedule(new StatsTask(this), 0, 1000);
    // Log entries go only to the SenderObserver, once a second; if no observer is set, the built
    // JSON is discarded.
    logTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (hasVideo || hasAudio) {
          try {
            JSONObject json = new JSONObject();
            json.put("id", channelId);
            json.put("opposite", remoteId);
            json.put("clientType", "Android");
            json.put("role", role);
            // The totals add the video and audio kilobyte figures; a kind of media that was never
            // seen adds 0.
            json.put("totalBytesSent", videoBytes + audioBytes);
            json.put("totalBitrate", videoBitrate + audioBitrate);
            if (hasVideo) {
              JSONObject vJson = new JSONObject();
              vJson.put("bitrate", videoBitrate);
              vJson.put("bytesSent", videoBytes);
              json.put("video", vJson);
            }
            if (hasAudio) {
              JSONObject aJson = new JSONObject();
              aJson.put("bitrate", audioBitrate);
              aJson.put("bytesSent", audioBytes);
              json.put("audio", aJson);
            }
            if (observer != null) {
              observer.log(json);
            }

          } catch (JSONException ex) {
            signalListener.onError(Errors.E50000);
          }
        }
      }
    }, 0, 1000);

    // Builds the same JSON as the log timer but every 10000 ms, and passes it to
    // signalListener.onReport, for example
    // {"id":channelId,"opposite":remoteId,"clientType":"Android","role":"sender","totalBytesSent":…,"totalBitrate":…,"video":{…}}.
    reportTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (hasVideo || hasAudio) {
          try {
            JSONObject json = new JSONObject();
            json.put("id", channelId);
            json.put("opposite", remoteId);
            json.put("clientType", "Android");
            json.put("role", role);
            json.put("totalBytesSent", videoBytes + audioBytes);
            json.put("totalBitrate", videoBitrate + audioBitrate);
            if (hasVideo) {
              JSONObject vJson = new JSONObject();
              vJson.put("bitrate", videoBitrate);
              vJson.put("bytesSent", videoBytes);
              json.put("video", vJson);
            }
            if (hasAudio) {
              JSONObject aJson = new JSONObject();
              aJson.put("bitrate", audioBitrate);
              aJson.put("bytesSent", audioBytes);
              json.put("audio", aJson);
            }
            signalListener.onReport(json);
          } catch (JSONException ex) {
            signalListener.onError(Errors.E50000);
          }
        }
      }
    }, 0, 10000);
  }

  /**
   * Builds the peer connection on the executor. The timers, in contrast, start at once on the
   * calling thread, and they stay silent until ICE completes.
   */
  private void initConnection() {
    rtCat.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        MediaConstraints pcConstraints = new MediaConstraints();
        PeerObserver peerObserver = new PeerObserver();
        sdpObserver = new SdpHandler();
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are disabled, media is bundled BALANCED, RTCP must be multiplexed with
        // RTP, and the certificate key type is RSA.
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.keyType = PeerConnection.KeyType.RSA;

        // With no factory, no connection, data channel or offer is created, and no error is
        // raised.
        if (rtCat.getPeerConnectionFactory() != null) {
          peerConnection = rtCat.getPeerConnectionFactory().createPeerConnection(configuration, pcConstraints, peerObserver);
          MediaConstraints sdpConstraints = new MediaConstraints();
          // Both receive flags are false, so the offer asks only to send media, never to receive
          // it.
          sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
          sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
          if (data) {
            // The channel is created before createOffer, so the offer describes it.
            dataChannel = peerConnection.createDataChannel("datachannel", new DataChannel.Init());
            dataChannel.registerObserver(new ChannelObserver());
          }
          if (localStream != null) {
            // The stream is added before createOffer, so its tracks appear in the offer.
            peerConnection.addStream(localStream.getMediaStream());
          }
          peerConnection.createOffer(sdpObserver, sdpConstraints);
        }
      }
    });
    // Timers are started only when server logging is enabled and a local stream exists;
    // collectStats relies on that non-null stream.
    if(rtCat.isEnabledServerLog() && localStream!=null) {
      startTimers();
    }
  }

  // This is a call from a schedule task every second
  final void collectStats() {
    // Sampling happens only in the COMPLETED ICE state; in CONNECTED or any other state the tick
    // does nothing.
    if (peerConnection != null && peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.COMPLETED) {
      if (localStream.hasVideo()) {
        hasVideo = true;
        peerConnection.getStats(new StatsObserver() {
          @Override
          public void onComplete(StatsReport[] reports) {
            for (int i = 0; i < reports.length; ++i) {
              for (int j = 0; j < reports[i].values.length; ++j) {
                if (reports[i].values[j].name.equals("bytesSent")) {
                  // bytesSent is converted to kilobytes, so 204800 bytes becomes 200.
                  double bs = Double.parseDouble(reports[i].values[j].value) / 1024;
                  // The first sample seeds the previous value, so the first bitrate is 0 rather
                  // than the whole running total.
                  if (videoBytes <= 0) {
                    videoBytes = bs;
                  }
                  // Kilobytes gained since the last sample. With samples one second apart, a
                  // previous 150 and a current 200 give 50.
                  videoBitrate = Util.toDouble((bs - videoBytes) / 1);
                  videoBytes = Util.toDouble(bs);
                }
                if (reports[i].values[j].name.equals("googFrameRateSent")) {
                  frameRate = Integer.parseInt(reports[i].values[j].value);
                }
              }
            }
          }
        }, localStream.getVideoTrack());
      }
      if (localStream.hasAudio()) {
        hasAudio = true;
        // Audio follows the same scheme as video, using its own bytes and bitrate fields and no
        // frame rate.
        peerConnection.getStats(new StatsObserver() {
          @Override
          public void onComplete(StatsReport[] reports) {
            for (int i = 0; i < reports.length; ++i) {
              for (int j = 0; j < reports[i].values.length; ++j) {
                if (reports[i].values[j].name.equals("bytesSent")) {
                  double bs = Double.parseDouble(reports[i].values[j].value) / 1024;
                  if (audioBytes <= 0) {
                    audioBytes = bs;
                  }
                  audioBitrate = Util.toDouble((bs - audioBytes) / 1);
                  audioBytes = Util.toDouble(bs);
                }
              }
            }
          }
        }, localStream.getAudioTrack());
      }
    }
  }

  /**
   * Runs the answer SDP through preferCodec with the configured codec, then sets it as the remote
   * description; success leads to onSetSuccess flushing buffered candidates. A missing "sdp" key
   * reports E50000, and a null connection ignores the answer.
   */
  void setAnswer(final JSONObject js) {
    rtCat.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        try {
          String sdp = rtCat.preferCodec(js.getString("sdp"), rtCat.getCodec().toString(), false);
          SessionDescription sessionDescription
              = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
          if (peerConnection != null) {
            peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
          }
        } catch (JSONException ex) {
          signalListener.onError(Errors.E50000);
        }
      }
    });

  }


  /**
   * Timers are stopped first, then the data channel and the peer connection are closed, then the
   * observer is told. Each reference is set to null, so a second call finds nothing to do.
   */
  private void closeAll() {
    if (reportTimer != null) {
      reportTimer.cancel();
      reportTimer = null;
    }
    if (logTimer != null) {
      logTimer.cancel();
      logTimer = null;
    }
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    if (dataChannel != null) {
      if (dataChannel.state() != DataChannel.State.CLOSED) {
        dataChannel.close();
      }
      dataChannel = null;
    }
    if (peerConnection != null) {
      // close is skipped when ICE already reports CLOSED; the reference is cleared either way.
      if (peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CLOSED)
        peerConnection.close();
      peerConnection = null;
    }
    if (observer != null) {
      observer.close();
      observer = null;
    }
  }

  // Sets the created offer locally and passes it on through the signal listener
  private class SdpHandler implements SdpObserver {
    @Override
    public void onCreateSuccess(final SessionDescription origSdp) {
      rtCat.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          // Acts only while no remote description exists, so only the initial offer is handled.
          if (peerConnection != null && peerConnection.getRemoteDescription() == null) {
            String sdp = rtCat.preferCodec(origSdp.description, rtCat.getCodec().toString(), false);
            SessionDescription sessionDescription =
                new SessionDescription(SessionDescription.Type.OFFER, sdp);
            peerConnection.setLocalDescription(sdpObserver, sessionDescription);
            JSONObject json = new JSONObject();
            JSONObject _json = new JSONObject();
            try {
              // config describes the stream: its id and whether it has video and audio tracks, or
              // "stream":false when there is none, plus attr and the data channel flag.
              JSONObject configJson = new JSONObject();
              if (localStream != null) {
                configJson.put("stream", localStream.getId());
                if (localStream.getVideoTrack() != null) {
                  configJson.put("video", true);
                } else {
                  configJson.put("video", false);
                }

                if (localStream.getAudioTrack() != null) {
                  configJson.put("audio", true);
                } else {
                  configJson.put("audio", false);
                }
              } else {
                configJson.put("stream", false);
              }
              configJson.put("attr", attr);
              configJson.put("data", data);
              json.put("to", remoteId);
              // The description type lowercased, which gives "offer" here.
              _json.put("type", sessionDescription.type.toString().toLowerCase());
              _json.put("sdp", sessionDescription.description);
              json.put("sdp", _json);
              json.put("channelId", channelId);
              json.put("config", configJson);
              // Sent as {"to":remoteId,"sdp":{"type":"offer","sdp":…},"channelId":…,"config":{…}}.
              signalListener.onOffer(json);
            } catch (JSONException ex) {
              signalListener.onError(Errors.E50000);
            }
          }
        }
      });
    }

    @Override
    public void onSetSuccess() {
      rtCat.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          if (peerConnection == null || peerConnection.getRemoteDescription() != null) {
            connectState = Configs.ConnectState.CONNECTED;
            // Buffered candidates go out in the order they were gathered, each tagged
            // "type":"offer", exactly as in onIceCandidate.
            for (IceCandidate candi : (LinkedList<IceCandidate>) pendingCandidates) {
              JSONObject json = new JSONObject();
              JSONObject _json = new JSONObject();
              try {
                json.put("to", remoteId);
                json.put("channelId", channelId);
                _json.put("sdpMid", candi.sdpMid);
                _json.put("candidate", candi.sdp);
                _json.put("sdpMLineIndex", candi.sdpMLineIndex);
                json.put("candidate", _json);
                json.put("type", "offer");
                signalListener.onCandidate(json);
              } catch (JSONException ex) {
                signalListener.onError(Errors.E50000);
              }
            }
            // Once this is null, later candidates take the CONNECTED branch in onIceCandidate and
            // are sent straight away.
            pendingCandidates = null;
          }
        }
      });
    }

    @Override
    public void onCreateFailure(final String s) {
      rtCat.getLog().l(Log.DEBUG, "onCreateFailure");
      // Any failure to create the offer maps to E40001; the failure text s is only dropped.
      signalListener.onError(Errors.E40001);
    }

    @Override
    public void onSetFailure(final String s) {
      rtCat.getLog().l(Log.DEBUG, "onSetFailure");
      // Any failure to set a description, local or remote, maps to the same E40001.
      signalListener.onError(Errors.E40001);
    }
  }

  /**
   * Each callback only logs, so incoming data channel messages are not handled by this Sender.
   */
  private class ChannelObserver implements DataChannel.Observer {
    @Override
    public void onBufferedAmountChange(long l) {
      rtCat.getLog().l(Log.VERBOSE, "dataChannel onBufferedAmountChange");
    }

    @Override
    public void onStateChange() {
      rtCat.getLog().l(Log.VERBOSE, "dataChannel onStateChange");
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
      rtCat.getLog().l(Log.VERBOSE, "onMessage");
    }
  }

  // publish peer connection events
  private class PeerObserver implements PeerConnection.Observer {
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
      rtCat.getLog().l(Log.DEBUG, "onSignalingChange");
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
      rtCat.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          if (peerConnection != null && peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CLOSED) {
            signalListener.onClosed();
          }
        }
      });
      rtCat.getLog().l(Log.DEBUG, "onIceConnectionChange");
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
      rtCat.getLog().l(Log.DEBUG, "onIceConnectionReceivingChange");
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
      rtCat.getLog().l(Log.DEBUG, "onIceGatheringChange");
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
      rtCat.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            JSONObject json = new JSONObject();
            JSONObject _json = new JSONObject();
            if (connectState == Configs.ConnectState.DISCONNECTED) {
              pendingCandidates.add(iceCandidate);
            } else if (connectState == Configs.ConnectState.CONNECTED) {
              json.put("to", remoteId);
              json.put("channelId", channelId);
              _json.put("sdpMid", iceCandidate.sdpMid);
              _json.put("candidate", iceCandidate.sdp);
              _json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
              json.put("candidate", _json);
              json.put("type", "offer");
              signalListener.onCandidate(json);
            }

          } catch (JSONException ex) {
            signalListener.onError(Errors.E50000);
          }
        }
      });

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
      rtCat.getLog().l(Log.DEBUG, "onAddStream");
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
      rtCat.getLog().l(Log.DEBUG, "onRemoveStream");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
      rtCat.getLog().l(Log.DEBUG, "onDataChannel");
    }

    @Override
    public void onRenegotiationNeeded() {
      rtCat.getLog().l(Log.DEBUG, "onRenegotiationNeeded");
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

    }
  }

  /**
   * Package-level outlet through which this Sender passes its offer, candidates, stats reports,
   * errors and the closed event to its owner.
   */
  interface SignalListener {
    void onReport(JSONObject report);

    void onOffer(JSONObject offer);

    void onCandidate(JSONObject candidate);

    void onError(Errors err);

    void onClosed();
  }

  /**
   * Public callbacks for the app. fileSending receives a percentage from 0 to 100, log receives
   * the one-second stats JSON, and close runs during closeAll.
   */
  public interface SenderObserver {
    void close();

    void error(Errors err);

    void log(JSONObject json);

    void fileSending(int percent);

    void fileFinished();

  }
}
