/* Stand-in for Twilio Voice's MessageException (see Voice). */
package com.twilio.voice;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
