/*
 * Carries the outcome of an asynchronous step: a numeric code, a message, a record count, an
 * optional extra message and a funktion label. Constructors set any field they are not given to 0
 * or null, and the constructors that take an exception build the message from that exception.
 * Callers in this code use code 0 with recs 1 for success and a negative code with recs 0 for
 * failure. The object is Parcelable, so writeToParcel and the private Parcel constructor must
 * write and read the fields in the same order.
 */
package de.elradex.knubbi;

import android.os.Parcel;
import android.os.Parcelable;

	public class KnubbiAsyncErg implements Parcelable {
		private int code;
		private String message;
		private int recs;
		private String extraMessage;
		private String funktion;
		
		public KnubbiAsyncErg() {
			this.code = 0;
			this.message = null;
			this.recs = 0;
			this.extraMessage = null;
			this.funktion = null;
		}
		public KnubbiAsyncErg(int code, String message) {
			this.code = code;
			this.message = message;
			this.recs = 0;
			this.extraMessage = null;
			this.funktion = null;
		}
		public KnubbiAsyncErg(int code, String message, int recs) {
			this.code = code;
			this.message = message;
			this.recs = recs;
			this.extraMessage = null;
			this.funktion = null;
		}
		public KnubbiAsyncErg(int code, String message, int recs, String extraMessage) {
			this.code = code;
			this.message = message;
			this.recs = recs;
			this.extraMessage = extraMessage;
			this.funktion = null;
		}
		public KnubbiAsyncErg(int code, String message, int recs, String extraMessage, String funktion) {
			this.code = code;
			this.message = message;
			this.recs = recs;
			this.extraMessage = extraMessage;
			this.funktion = funktion;
		}
		public KnubbiAsyncErg(int code, String message, String funktion, int recs) {
			this.code = code;
			this.message = message;
			this.recs = recs;
			this.extraMessage = null;
			this.funktion = funktion;
		}
		/**
		 * The message falls back from the localized message to getMessage and then to toString, so
		 * it is non-null whenever the exception's toString is non-null.
		 */
		public KnubbiAsyncErg(int code, String funktion, int recs, Exception e) {
			this.code = code;
			this.message = e.getLocalizedMessage();
			if ( message == null ) {
				this.message = e.getMessage();
				if ( message == null ) {
					this.message = e.toString();
				}
			}
			this.recs = recs;
			this.extraMessage = null;
			this.funktion = funktion;
		}
		/**
		 * Uses the same fallback as above, with text put in front of the reason; for example, text
		 * "Fehler" and an exception message "timeout" give "Fehler: timeout".
		 */
		public KnubbiAsyncErg(int code, String text, String funktion, int recs, Exception e) {
			this.code = code;
			String s = e.getLocalizedMessage();
			if ( s == null ) {
				s = e.getMessage();
				if ( s == null ) {
					s = e.toString();
				}
			}
			this.message = text+": "+s;
			this.recs = recs;
			this.extraMessage = null;
			this.funktion = funktion;
		}
		public int getCode() {
			return this.code;
		}
		public String getMessage() {
			return this.message;
		}
		public int getRecs() {
			return this.recs;
		}
		public String getExtraMessage() {
			return this.extraMessage;
		}
		public String getFunktion() {
			return this.funktion;
		}
		@Override
		public String toString() {
			// Null fields appear as the literal "null", because Java string concatenation prints
			// null that way.
			return "Code: "+code+", "+message+", Recs: "+recs+", extra: "+extraMessage+", funktion: "+funktion;
		}
		public void setExtraMessage(String extraMessage) {
			this.extraMessage = extraMessage;
		}
		/**
		 * Extra message becomes "text: reason", as in the constructor with text and exception.
		 */
		public void setExtraMessage(String text, Exception e) {
			String s = e.getLocalizedMessage();
			if ( s == null ) {
				s = e.getMessage();
				if ( s == null ) {
					s = e.toString();
				}
			}
			this.extraMessage = text+": "+s;
		}


		@Override
		public int describeContents() {
			return 0;
		}


		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// This field order is the wire format that the private Parcel constructor reads back;
			// changing one side without the other shifts every later field.
			dest.writeInt(code);
			dest.writeString(message);
			dest.writeInt(recs);
			dest.writeString(extraMessage);
			dest.writeString(funktion);
		}
		public static final Parcelable.Creator<KnubbiAsyncErg> CREATOR
				= new Parcelable.Creator<KnubbiAsyncErg>() {
			public KnubbiAsyncErg createFromParcel(Parcel in) {
				return new KnubbiAsyncErg(in);
			}

			public KnubbiAsyncErg[] newArray(int size) {
				return new KnubbiAsyncErg[size];
			}
		};
		private KnubbiAsyncErg(Parcel in) {
			code = in.readInt();
			message = in.readString();
			recs = in.readInt();
			extraMessage = in.readString();
			funktion = in.readString();
		}

    }
