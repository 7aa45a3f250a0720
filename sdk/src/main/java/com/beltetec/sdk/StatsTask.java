/*
 * Timer task whose every tick queues the sender's collectStats on rtCat's executor.
 */
package com.beltetec.sdk;

import java.util.TimerTask;

class StatsTask extends TimerTask {
  final Sender sender;

  StatsTask(Sender sender) {
    this.sender = sender;
  }

  @Override
  public void run() {
    sender.rtCat.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        sender.collectStats();
      }
    });
  }
}
