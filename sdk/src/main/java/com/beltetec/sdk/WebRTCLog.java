/*
 * Samples WebRTC statistics for one peer connection on a timer and turns them into periodic client
 * and server log records for an observer. start() schedules a task that, while ICE is connected or
 * completed, calls collectStats() to request video-track, audio-track and connection-wide stats,
 * whose asynchronous callbacks overwrite the raw counter fields. Two tick counters then decide
 * when reportClientLog() and reportServerLog() derive bitrates, loss rates and a video score from
 * those fields and hand the result to the observer. The role, Sender or Receiver, decides which
 * fields are filled and which log classes are emitted. stop() cancels the timer for good.
 */
package com.beltetec.sdk;

import com.beltetec.sdk.tools.Util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * One instance serves one connection and one role; the raw stat fields are written by the stats
 * callbacks and read by the report methods that run on the timer thread.
 */
public class WebRTCLog {
    /**
     * Receives every report from the timer thread; it is called without a null check, so it must
     * be set before the first report is due.
     */
    private WebRTCLog.WebRTCLogObserver observer;
    /**
     * A single timer whose background thread runs every sampling tick; once stop() cancels it, it
     * accepts no new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Guards start() so that repeated calls schedule only one task.
     */
    private boolean started = false;
    private PeerConnection peerConnection;
    private Peer.Role role;
    AbstractStream stream;
    /**
     * Seconds between samples; it is also the divisor of the two tick counts below, so it must be
     * non-zero or construction throws ArithmeticException.
     */
    private int sampleIntervalSec = Configs.GENERATE_LOG_PERIOD;
    /**
     * Despite the name this is a number of ticks: the client period divided by the sample interval
     * with integer division, e.g. 10 / 2 = 5 ticks, or 10 / 3 = 3. It is also the divisor of
     * client bitrates. If the quotient is 0, the counter, which is at least 1 when compared, never
     * matches and no client log is sent.
     */
    private int clientLogIntervalSec = Configs.CLIENT_LOG_PERIOD / sampleIntervalSec;
    /**
     * The same tick count for the server log, also used as the divisor of server bitrates.
     */
    private int serverLogIntervalSec = Configs.SERVER_LOG_PERIOD / sampleIntervalSec;
    /**
     * Count connected ticks since the last client or server report; each resets to 0 when its
     * report fires.
     */
    private int clientTickCount = 0;
    private int serverTickCount = 0;
    /**
     * Each log object lives for the whole session and keeps the byte totals of its previous report
     * as the baseline for the next bitrate; client and server logs keep separate baselines because
     * they report on different periods.
     */
    WebRTCLog.SenderClientLog senderClientLog = new WebRTCLog.SenderClientLog();
    WebRTCLog.ReceiverClientLog receiverClientLog = new WebRTCLog.ReceiverClientLog();
    WebRTCLog.SenderServerLog senderServerLog = new WebRTCLog.SenderServerLog();
    WebRTCLog.ReceiverServerLog receiverServerLog = new WebRTCLog.ReceiverServerLog();
    /**
     * Points at whichever role-specific client log was filled last; it starts as a plain
     * ClientLog.
     */
    WebRTCLog.ClientLog clientLog = new WebRTCLog.ClientLog();
    /**
     * Receives a video sample on each receiver client report and supplies the score stored in
     * videoMos.
     */
    private VideoQuality mosCalculator = new VideoQuality();
    /**
     * Latest raw values from the stats callbacks. Byte and packet counts are cumulative totals
     * from WebRTC, parsed with Double.parseDouble; each sample overwrites the previous one instead
     * of adding to it.
     */
    private double audioBytesSent = 0.0D;
    private double audioPacketsLostSent = 0.0D;
    private double audioPacketsSent = 0.0D;
    private int audioRtt = 0;
    private double videoBytesSent = 0.0D;
    private int videoFpsSent = 0;
    private double videoPacketsLostSent = 0.0D;
    private double videoPacketsSent = 0.0D;
    private int videoEncodeMs = 0;
    private int videoRtt = 0;
    private double pairBytesSent = 0.0D;
    /**
     * Receiver-side counterparts, filled only when the role is Receiver.
     */
    private double audioBytesReceived = 0.0D;
    private double audioPacketsLostReceived = 0.0D;
    private double audioPacketsReceived = 0.0D;
    private int audioJitterBufferMs = 0;
    private double videoBytesReceived = 0.0D;
    private int videoFpsDecode = 0;
    private double videoPacketsLostReceived = 0.0D;
    private double videoPacketsReceived = 0.0D;
    private double videoCurrentDelayMs = 0.0D;
    private int videoDecodeMs = 0;
    private int videoJitterBufferMs = 0;
    private double pairBytesReceived = 0.0D;
    /**
     * Codec names, frame size and the active candidate pair's details go into every client log
     * regardless of role; they stay empty or zero until a callback supplies them.
     */
    private String videoCodecName = "";
    private int videoFrameHeight = 0;
    private int videoFrameWidth = 0;
    private String audioCodecName = "";
    private String connectType = "";
    private String localIpAddress = "";
    private String remoteIpAddress = "";
    private String transportType = "";
    private int totalRtt = 0;

    /**
     * Only stores its arguments; nothing is sampled until start(). The connection and stream must
     * be usable by the first connected tick, which calls getStats, hasVideo and hasAudio on them.
     */
    WebRTCLog(PeerConnection peerConnection, Peer.Role role, AbstractStream stream, WebRTCLog.WebRTCLogObserver observer) {
        this.peerConnection = peerConnection;
        this.role = role;
        this.stream = stream;
        this.observer = observer;
    }

    /**
     * Schedules the sampling task with no initial delay and a period of sampleIntervalSec seconds;
     * Timer.schedule uses fixed-delay timing, so a slow run pushes later ticks back. Calling it
     * again while started does nothing.
     */
    protected void start() {
        if(!this.started) {
            this.started = true;
            this.timer.schedule(new TimerTask() {
                public void run() {
                    // A tick in any other ICE state does nothing, so neither stats nor counters
                    // advance and the report periods count only connected time.
                    if(WebRTCLog.this.peerConnection != null && (WebRTCLog.this.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED || WebRTCLog.this.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.COMPLETED)) {
                        WebRTCLog.this.collectStats();
                        // stats are sampled every tick; logs are reported every N ticks
                        ++WebRTCLog.this.clientTickCount;
                        ++WebRTCLog.this.serverTickCount;
                        // Example with a 5-tick interval: ticks 1 to 4 only sample, tick 5 reports
                        // and resets the count, and tick 10 reports again.
                        if(WebRTCLog.this.clientTickCount == WebRTCLog.this.clientLogIntervalSec) {
                            WebRTCLog.this.clientTickCount = 0;
                            WebRTCLog.this.reportClientLog();
                        }

                        // The server counter runs independently, so both reports can fire on the
                        // same tick, with the client one first.
                        if(WebRTCLog.this.serverTickCount == WebRTCLog.this.serverLogIntervalSec) {
                            WebRTCLog.this.serverTickCount = 0;
                            WebRTCLog.this.reportServerLog();
                        }
                    }

                }
            }, 0L, 1000 * this.sampleIntervalSec);
        }
    }

    /**
     * Issues up to three asynchronous getStats requests: one filtered to the video track, one to
     * the audio track and one unfiltered for the transport. The callbacks store into the raw
     * fields when they complete, so reports made right after this call on the same tick may still
     * see values from an earlier sample.
     */
    private void collectStats() {
        if(this.stream.hasVideo()) {
            this.peerConnection.getStats(new StatsObserver() {
                public void onComplete(StatsReport[] reports) {
                    // Every value of every returned report is matched by name, so when several
                    // reports carry the same name the one visited last wins; values with other
                    // names are ignored.
                    for(StatsReport report : reports) {
                        for(StatsReport.Value value : report.values) {
                            // A sender records outgoing counters and the input frame size, a
                            // receiver records incoming counters and the received frame size, both
                            // into the same frame width and height fields.
                            if(WebRTCLog.this.role == Peer.Role.Sender) {
                                if(value.name.equals("bytesSent")) {
                                    WebRTCLog.this.videoBytesSent = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("googFrameRateSent")) {
                                    WebRTCLog.this.videoFpsSent = Integer.parseInt(value.value);
                                }

                                // The same name is read for both roles but stored in separate
                                // fields, so each loss rate is later divided by that role's own
                                // packet count.
                                if(value.name.equals("packetsLost")) {
                                    WebRTCLog.this.videoPacketsLostSent = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("packetsSent")) {
                                    WebRTCLog.this.videoPacketsSent = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("googAvgEncodeMs")) {
                                    WebRTCLog.this.videoEncodeMs = Integer.parseInt(value.value);
                                }

                                if(value.name.equals("googRtt")) {
                                    WebRTCLog.this.videoRtt = Integer.parseInt(value.value);
                                }

                                if(value.name.equals("googFrameHeightInput")) {
                                    WebRTCLog.this.videoFrameHeight = Integer.parseInt(value.value);
                                }

                                if(value.name.equals("googFrameWidthInput")) {
                                    WebRTCLog.this.videoFrameWidth = Integer.parseInt(value.value);
                                }
                            }

                            if(WebRTCLog.this.role == Peer.Role.Receiver) {
                                if(value.name.equals("bytesReceived")) {
                                    WebRTCLog.this.videoBytesReceived = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("googFrameRateDecoded")) {
                                    WebRTCLog.this.videoFpsDecode = Integer.parseInt(value.value);
                                }

                                if(value.name.equals("packetsLost")) {
                                    WebRTCLog.this.videoPacketsLostReceived = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("packetsReceived")) {
                                    WebRTCLog.this.videoPacketsReceived = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("googCurrentDelayMs")) {
                                    WebRTCLog.this.videoCurrentDelayMs = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("googDecodeMs")) {
                                    WebRTCLog.this.videoDecodeMs = Integer.parseInt(value.value);
                                }

                                if(value.name.equals("googJitterBufferMs")) {
                                    WebRTCLog.this.videoJitterBufferMs = Integer.parseInt(value.value);
                                }

                                if(value.name.equals("googFrameHeightReceived")) {
                                    WebRTCLog.this.videoFrameHeight = Integer.parseInt(value.value);
                                }

                                if(value.name.equals("googFrameWidthReceived")) {
                                    WebRTCLog.this.videoFrameWidth = Integer.parseInt(value.value);
                                }
                            }

                            // Taken for either role, from any report in the video-track result
                            // that carries it.
                            if(value.name.equals("googCodecName")) {
                                WebRTCLog.this.videoCodecName = value.value;
                            }
                        }
                    }

                }
            }, this.stream.getVideoTrack());
        }

        // Mirrors the video request for the audio track; there is no frame size, the sender keeps
        // an audio round-trip time and the receiver keeps its jitter buffer delay.
        if(this.stream.hasAudio()) {
            this.peerConnection.getStats(new StatsObserver() {
                public void onComplete(StatsReport[] reports) {
                    for(StatsReport report : reports) {
                        for(StatsReport.Value value : report.values) {
                            if(WebRTCLog.this.role == Peer.Role.Sender) {
                                if(value.name.equals("bytesSent")) {
                                    WebRTCLog.this.audioBytesSent = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("packetsLost")) {
                                    WebRTCLog.this.audioPacketsLostSent = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("packetsSent")) {
                                    WebRTCLog.this.audioPacketsSent = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("googRtt")) {
                                    WebRTCLog.this.audioRtt = Integer.parseInt(value.value);
                                }
                            }

                            if(WebRTCLog.this.role == Peer.Role.Receiver) {
                                if(value.name.equals("bytesReceived")) {
                                    WebRTCLog.this.audioBytesReceived = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("packetsLost")) {
                                    WebRTCLog.this.audioPacketsLostReceived = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("packetsReceived")) {
                                    WebRTCLog.this.audioPacketsReceived = Double.parseDouble(value.value);
                                }

                                if(value.name.equals("googJitterBufferMs")) {
                                    WebRTCLog.this.audioJitterBufferMs = Integer.parseInt(value.value);
                                }
                            }

                            if(value.name.equals("googCodecName")) {
                                WebRTCLog.this.audioCodecName = value.value;
                            }
                        }
                    }

                }
            }, this.stream.getAudioTrack());
        }

        // The null track asks for stats of the whole connection; only candidate-pair reports are
        // inspected.
        this.peerConnection.getStats(new StatsObserver() {
            public void onComplete(StatsReport[] reports) {
                for(StatsReport report : reports) {
                    if(report.type.equals("googCandidatePair")) {
                        // Flattened into a map so that each field is looked up by name instead of
                        // scanning the values list again.
                        Map<String, String> valueMap = WebRTCLog.toValueMap(report);
                        // Only the pair marked active describes the path in use; if more than one
                        // is marked, the last one visited overwrites the fields.
                        if(valueMap.get("googActiveConnection").equals("true")) {
                            WebRTCLog.this.connectType = valueMap.get("googRemoteCandidateType");
                            WebRTCLog.this.localIpAddress = valueMap.get("googLocalAddress");
                            WebRTCLog.this.remoteIpAddress = valueMap.get("googRemoteAddress");
                            WebRTCLog.this.transportType = valueMap.get("googTransportType");
                            // This round-trip time belongs to the candidate pair and is separate
                            // from the per-track googRtt values read above.
                            WebRTCLog.this.totalRtt = Integer.parseInt(valueMap.get("googRtt"));
                            // Only the byte count for the role's own direction is taken.
                            if(WebRTCLog.this.role == Peer.Role.Sender) {
                                WebRTCLog.this.pairBytesSent = Double.parseDouble(valueMap.get("bytesSent"));
                            }

                            if(WebRTCLog.this.role == Peer.Role.Receiver) {
                                WebRTCLog.this.pairBytesReceived = Double.parseDouble(valueMap.get("bytesReceived"));
                            }
                        }
                    }
                }

            }
        }, null);
    }

    /**
     * Builds the role's client log from the latest raw fields, copies the role-independent fields
     * into it and passes a clone to the observer. The log's byte totals from the previous call are
     * the baseline for each bitrate, so each bitrate must be computed before its total is
     * overwritten.
     */
    private void reportClientLog() {
        if(this.role == Peer.Role.Sender) {
            // Kilobytes per tick over the interval: a previous total of 51200, a current total of
            // 153600 and 5 ticks give (153600 - 51200) / 1024 / 5 = 20. On the first report the
            // baseline is 0, so everything sent so far counts toward that interval.
            this.senderClientLog.audioBitrateSent = Util.Decimal2((this.audioBytesSent - this.senderClientLog.audioBytesSent) / 1024.0D / this.clientLogIntervalSec);
            this.senderClientLog.audioBytesSent = this.audioBytesSent;
            // A percentage over the whole session, since both counts are cumulative: 3 lost of 600
            // sent gives 0.5. It is 0 when either count is 0, which also keeps the division from
            // running on a zero count.
            if(this.audioPacketsSent > 0.0D && this.audioPacketsLostSent > 0.0D) {
                this.senderClientLog.audioPacketsLostRateSent = Util.Decimal2(this.audioPacketsLostSent / this.audioPacketsSent * 100.0D);
            } else {
                this.senderClientLog.audioPacketsLostRateSent = 0.0D;
            }

            this.senderClientLog.audioPacketsLostSent = this.audioPacketsLostSent;
            this.senderClientLog.audioPacketsSent = this.audioPacketsSent;
            this.senderClientLog.audioRtt = this.audioRtt;
            this.senderClientLog.videoBitrateSent = Util.Decimal2((this.videoBytesSent - this.senderClientLog.videoBytesSent) / 1024.0D / this.clientLogIntervalSec);
            this.senderClientLog.videoBytesSent = this.videoBytesSent;
            if(this.videoPacketsSent > 0.0D && this.videoPacketsLostSent > 0.0D) {
                this.senderClientLog.videoPacketsLostRateSent = Util.Decimal2(this.videoPacketsLostSent / this.videoPacketsSent * 100.0D);
            } else {
                this.senderClientLog.videoPacketsLostRateSent = 0.0D;
            }

            this.senderClientLog.videoPacketsLostSent = this.videoPacketsLostSent;
            this.senderClientLog.videoPacketsSent = this.videoPacketsSent;
            this.senderClientLog.videoFpsSent = this.videoFpsSent;
            this.senderClientLog.videoEncodeMs = this.videoEncodeMs;
            this.senderClientLog.videoRtt = this.videoRtt;
            // The sum of the two rounded bitrates passes through Util.Decimal2 again; the byte
            // total below adds the stored cumulative totals.
            this.senderClientLog.totalBitrateSent = Util.Decimal2(this.senderClientLog.videoBitrateSent + this.senderClientLog.audioBitrateSent);
            this.senderClientLog.totalBytesSent = this.senderClientLog.videoBytesSent + this.senderClientLog.audioBytesSent;
            // clientLog now refers to the same object as senderClientLog, so the shared fields set
            // below land in the sender log.
            this.clientLog = this.senderClientLog;
        } else if(this.role == Peer.Role.Receiver) {
            // Same bitrate and loss-rate computation as the sender branch, using received totals
            // and the receiver log's baseline.
            this.receiverClientLog.audioBitrateReceived = Util.Decimal2((this.audioBytesReceived - this.receiverClientLog.audioBytesReceived) / 1024.0D / this.clientLogIntervalSec);
            this.receiverClientLog.audioBytesReceived = this.audioBytesReceived;
            if(this.audioPacketsReceived > 0.0D && this.audioPacketsLostReceived > 0.0D) {
                this.receiverClientLog.audioPacketsLostRateReceived = Util.Decimal2(this.audioPacketsLostReceived / this.audioPacketsReceived * 100.0D);
            } else {
                this.receiverClientLog.audioPacketsLostRateReceived = 0.0D;
            }

            this.receiverClientLog.audioPacketsLostReceived = this.audioPacketsLostReceived;
            this.receiverClientLog.audioPacketsReceived = this.audioPacketsReceived;
            this.receiverClientLog.audioJitterBufferMs = this.audioJitterBufferMs;
            this.receiverClientLog.videoBitrateReceived = Util.Decimal2((this.videoBytesReceived - this.receiverClientLog.videoBytesReceived) / 1024.0D / this.clientLogIntervalSec);
            this.receiverClientLog.videoBytesReceived = this.videoBytesReceived;
            if(this.videoPacketsReceived > 0.0D && this.videoPacketsLostReceived > 0.0D) {
                this.receiverClientLog.videoPacketsLostRateReceived = Util.Decimal2(this.videoPacketsLostReceived / this.videoPacketsReceived * 100.0D);
            } else {
                this.receiverClientLog.videoPacketsLostRateReceived = 0.0D;
            }

            this.receiverClientLog.videoPacketsLostReceived = this.videoPacketsLostReceived;
            this.receiverClientLog.videoPacketsReceived = this.videoPacketsReceived;
            this.receiverClientLog.videoFpsDecode = this.videoFpsDecode;
            this.receiverClientLog.videoCurrentDelayMs = this.videoCurrentDelayMs;
            this.receiverClientLog.videoDecodeMs = this.videoDecodeMs;
            this.receiverClientLog.videoJitterBufferMs = this.videoJitterBufferMs;
            // The frame size is this report's, not the one copied into the log by the previous report.
            this.mosCalculator.addVideoInfo(this.receiverClientLog.videoJitterBufferMs, (float)this.receiverClientLog.videoPacketsLostRateReceived, this.videoFrameWidth, this.videoFrameHeight, this.receiverClientLog.videoFpsDecode);
            this.receiverClientLog.videoMos = this.mosCalculator.getSubjectQuality();
            this.receiverClientLog.totalBitrateReceived = Util.Decimal2(this.receiverClientLog.videoBitrateReceived + this.receiverClientLog.audioBitrateReceived);
            this.receiverClientLog.totalBytesReceived = this.receiverClientLog.videoBytesReceived + this.receiverClientLog.audioBytesReceived;
            this.clientLog = this.receiverClientLog;
        }

        // Set after the role branch because these fields belong to ClientLog and apply to both
        // roles; the frame width goes into the field named videoFrameWeight.
        this.clientLog.videoCodecName = this.videoCodecName;
        this.clientLog.videoFrameHeight = this.videoFrameHeight;
        this.clientLog.videoFrameWeight = this.videoFrameWidth;
        this.clientLog.audioCodecName = this.audioCodecName;
        this.clientLog.connectType = this.connectType;
        this.clientLog.localIpAddress = this.localIpAddress;
        this.clientLog.remoteIpAddress = this.remoteIpAddress;
        this.clientLog.transportType = this.transportType;
        this.clientLog.totalRtt = this.totalRtt;

        try {
            // Object.clone makes a shallow field-by-field copy, so the observer keeps a snapshot
            // that later reports do not change; if cloning throws, the trace is printed and this
            // report is not delivered.
            this.observer.onClientLog((WebRTCLog.ClientLog)this.clientLog.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Computes only byte totals and bitrates, over the server tick interval and against the server
     * log's own baseline, so its numbers do not depend on the client log. Unlike the client log,
     * the live object itself is handed to the observer.
     */
    private void reportServerLog() {
        if(this.role == Peer.Role.Sender) {
            this.senderServerLog.audioBitrateSent = Util.Decimal2((this.audioBytesSent - this.senderServerLog.audioBytesSent) / 1024.0D / this.serverLogIntervalSec);
            this.senderServerLog.audioBytesSent = this.audioBytesSent;
            this.senderServerLog.videoBitrateSent = Util.Decimal2((this.videoBytesSent - this.senderServerLog.videoBytesSent) / 1024.0D / this.serverLogIntervalSec);
            this.senderServerLog.videoBytesSent = this.videoBytesSent;
            this.senderServerLog.totalBitrateSent = Util.Decimal2(this.senderServerLog.videoBitrateSent + this.senderServerLog.audioBitrateSent);
            this.senderServerLog.totalBytesSent = this.senderServerLog.videoBytesSent + this.senderServerLog.audioBytesSent;
            this.observer.onServerLog(this.senderServerLog);
        } else if(this.role == Peer.Role.Receiver) {
            // Same computation as the sender branch, using received totals.
            this.receiverServerLog.audioBitrateReceived = Util.Decimal2((this.audioBytesReceived - this.receiverServerLog.audioBytesReceived) / 1024.0D / this.serverLogIntervalSec);
            this.receiverServerLog.audioBytesReceived = this.audioBytesReceived;
            this.receiverServerLog.videoBitrateReceived = Util.Decimal2((this.videoBytesReceived - this.receiverServerLog.videoBytesReceived) / 1024.0D / this.serverLogIntervalSec);
            this.receiverServerLog.videoBytesReceived = this.videoBytesReceived;
            this.receiverServerLog.totalBitrateReceived = Util.Decimal2(this.receiverServerLog.videoBitrateReceived + this.receiverServerLog.audioBitrateReceived);
            this.receiverServerLog.totalBytesReceived = this.receiverServerLog.videoBytesReceived + this.receiverServerLog.audioBytesReceived;
            this.observer.onServerLog(this.receiverServerLog);
        }

    }

    /**
     * A later value with a name already present replaces the earlier one, and a report with no
     * values gives an empty map.
     */
    private static Map<String, String> toValueMap(StatsReport report) {
        Map<String, String> values = new HashMap<>();

        for(StatsReport.Value value : report.values) {
            values.put(value.name, value.value);
        }

        return values;
    }

    /**
     * Cancels the timer and drops pending ticks, while a run already in progress finishes. A
     * cancelled Timer rejects new tasks, so calling start() afterwards throws
     * IllegalStateException instead of resuming.
     */
    protected void stop() {
        this.started = false;
        this.timer.cancel();
    }

    /**
     * Receiver log sent on the server period; its byte fields hold the totals at the last report
     * and are the baseline for the next bitrate.
     */
    protected class ReceiverServerLog extends WebRTCLog.ServerLog {
        public double audioBytesReceived = 0.0D;
        public double audioBitrateReceived = 0.0D;
        public double videoBytesReceived = 0.0D;
        public double videoBitrateReceived = 0.0D;
        public double totalBytesReceived = 0.0D;
        public double totalBitrateReceived = 0.0D;

        protected ReceiverServerLog() {
            super();
        }
    }

    /**
     * Sender counterpart of ReceiverServerLog, whose byte fields serve the same baseline role.
     */
    protected class SenderServerLog extends WebRTCLog.ServerLog {
        public double audioBytesSent = 0.0D;
        public double audioBitrateSent = 0.0D;
        public double videoBytesSent = 0.0D;
        public double videoBitrateSent = 0.0D;
        public double totalBytesSent = 0.0D;
        public double totalBitrateSent = 0.0D;

        protected SenderServerLog() {
            super();
        }
    }

    /**
     * An empty base type that lets the observer take either role's server log through one method.
     */
    protected class ServerLog {
        protected ServerLog() {
        }
    }

    /**
     * Receiver metrics for one client interval: byte fields also serve as the next bitrate
     * baseline, loss rates are percentages and videoMos is the VideoQuality score.
     */
    public class ReceiverClientLog extends WebRTCLog.ClientLog {
        public double audioBytesReceived = 0.0D;
        public double audioBitrateReceived = 0.0D;
        public double audioPacketsLostReceived = 0.0D;
        public double audioPacketsReceived = 0.0D;
        public double audioPacketsLostRateReceived = 0.0D;
        public int audioJitterBufferMs = 0;
        public double videoBytesReceived = 0.0D;
        public double videoBitrateReceived = 0.0D;
        public int videoFpsDecode = 0;
        public double videoPacketsLostReceived = 0.0D;
        public double videoPacketsReceived = 0.0D;
        public double videoPacketsLostRateReceived = 0.0D;
        public double videoCurrentDelayMs = 0.0D;
        public int videoDecodeMs = 0;
        public int videoJitterBufferMs = 0;
        public int videoMos = 0;
        public double totalBytesReceived = 0.0D;
        public double totalBitrateReceived = 0.0D;

        public ReceiverClientLog() {
            super();
        }
    }

    /**
     * Sender counterpart of ReceiverClientLog; its byte fields are likewise the baseline for the
     * next bitrate.
     */
    public class SenderClientLog extends WebRTCLog.ClientLog {
        public double audioBytesSent = 0.0D;
        public double audioBitrateSent = 0.0D;
        public double audioPacketsLostSent = 0.0D;
        public double audioPacketsSent = 0.0D;
        public double audioPacketsLostRateSent = 0.0D;
        public int audioRtt = 0;
        public double videoBytesSent = 0.0D;
        public double videoBitrateSent = 0.0D;
        public int videoFpsSent = 0;
        public double videoPacketsLostSent = 0.0D;
        public double videoPacketsLostRateSent = 0.0D;
        public double videoPacketsSent = 0.0D;
        public int videoEncodeMs = 0;
        public int videoRtt = 0;
        public double totalBytesSent = 0.0D;
        public double totalBitrateSent = 0.0D;

        public SenderClientLog() {
            super();
        }
    }

    /**
     * Fields common to both roles, filled by reportClientLog after the role-specific ones. As a
     * non-static inner class, each instance holds a reference to its WebRTCLog, which clone copies
     * as well.
     */
    public class ClientLog implements Cloneable {
        public String videoCodecName = "";
        public int videoFrameHeight = 0;
        /**
         * Holds the frame width despite its name, and toString emits it under this name.
         */
        public int videoFrameWeight = 0;
        public String audioCodecName = "";
        public String connectType = "";
        public String localIpAddress = "";
        public String remoteIpAddress = "";
        public String transportType = "";
        public int totalRtt = 0;

        ClientLog() {
        }

        /**
         * Made public so that reportClientLog can copy the log; the copy has the runtime subclass
         * and every field copied shallowly.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Serialises every public field, inherited ones included, into a JSON object keyed by
         * field name, so a new public field shows up in the output automatically. Reflection gives
         * no fixed field order. On a reflection or JSON error it prints the trace and returns the
         * initial empty string.
         */
        @Override
        public String toString() {
            String json = "";

            try {
                JSONObject object = new JSONObject();

                for(Field field : this.getClass().getFields()) {
                    object.put(field.getName(), field.get(this));
                }

                json = object.toString();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }
    }

    /**
     * Both callbacks run on the timer thread. onClientLog receives its own copy, while onServerLog
     * receives the instance that the next server report overwrites, so a listener must copy
     * anything it keeps.
     */
    protected interface WebRTCLogObserver {
        void onClientLog(WebRTCLog.ClientLog log);

        void onServerLog(WebRTCLog.ServerLog log);
    }
}
