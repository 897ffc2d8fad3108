package com.bh.at.messagingqueueadapter;

/**
 * The caller's callback for received messages.
 */
public interface IReceivedHandler {

   /**
    * Handle one received message; it is acknowledged once this returns.
    *
    * @param payload the message with its delivery details and properties
    */
   void handle(IReceivedPayload payload);
}
