package com.bh.at.messagingqueueadapter.exceptions;

/**
 * The broker could not be reached or refused a request.
 */
public class CommunicationException extends Exception {

   /**
    * @param message what failed
    */
   public CommunicationException(String message) {
      super(message);
   }
}
