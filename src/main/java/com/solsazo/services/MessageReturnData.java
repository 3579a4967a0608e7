/*
 * Holds the outcome of a service reply: a pass or fail flag, a failure message, an exception type,
 * and any list contents returned.
 */
package com.solsazo.services;

import java.util.ArrayList;

public class MessageReturnData {
        private boolean passFail;
        private String failedMessage;
        private String exceptionType;
        /**
         * The setter stores the given list reference, so later changes to that list show through
         * the getter.
         */
        private ArrayList<ListContent> listContents;
 
		public boolean isPassFail() {
			return passFail;
		}
		public void setPassFail(boolean passFail) {
			this.passFail = passFail;
		}
		public String getFailedMessage() {
			return failedMessage;
		}
		public void setFailedMessage(String failedMessage) {
			this.failedMessage = failedMessage;
		}
		public String getExceptionType() {
			return exceptionType;
		}
		public void setExceptionType(String exceptionType) {
			this.exceptionType = exceptionType;
		}		
		public ArrayList<ListContent> getListContents() {
			return listContents;
		}
		public void setListContents(ArrayList<ListContent> listContents) {
			this.listContents = listContents;
		}
}
