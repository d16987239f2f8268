package de.elradex.knubbi;

/**
 * Receives the result of a picture load together with the item it belongs to.
 */
public interface KnubbiBildListener {
		public void notifyNewBild(KnubbiAsyncErg ergdata, String itemtype, String club, String type, String name);
 }
