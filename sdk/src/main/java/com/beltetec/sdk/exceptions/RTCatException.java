/*
 * Checked exception whose message is fixed in the constructor as a label from getMainErrorMessage,
 * an arrow, then the cause's text or the given string; subclasses override the label.
 */
package com.beltetec.sdk.exceptions;

public class RTCatException extends Exception {
	private  String message;
    public RTCatException(Exception e) {
    	message = getMainErrorMessage() + " --> " + e.toString();
    }
    public RTCatException(String s){
    	message = getMainErrorMessage() + " --> " + s;
    }
    
    public String getMainErrorMessage() {
        return "RTCat Error";
    }
    
    @Override
    public String getMessage(){
    	return message;
    }
}
