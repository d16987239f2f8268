/*
 * Runs one background job per incoming intent and reports each outcome as a broadcast.
 * onHandleIntent maps the intent's action to a worker method. Each worker builds a loader for one
 * data set around the shared PreferenceData and returns its KnubbiAsyncErg. The matching response
 * action and that result are then sent out in a new intent. IntentService queues its intents, so
 * jobs run one after another on a worker thread, and pd is fetched again at the start of each job.
 * Exceptions from a job are wrapped into a failed result, so a failing job still produces a
 * broadcast.
 */
package de.elradex.knubbi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class KnubbiDataService extends IntentService {
	/**
	 * Every action and extra key below is built from this prefix, which keeps them apart from keys
	 * used by other packages.
	 */
	public static final String	PACK_PREFIX			 = "de.elradex.knubbi.";
	public static final String	DATA_DEBUGMODE = PACK_PREFIX + "DEBUG_MODE";
	public static final String	DATA_LOADKEYWORDS = PACK_PREFIX + "LOAD_KEYWORDS";

	/**
	 * Boolean extra read for every request, defaulting to false, and passed to the data loaders;
	 * the picture and calendar requests do not use it.
	 */
	public static final String	DATA_FORCEFLAG = PACK_PREFIX + "FORCE";

	/**
	 * The type, club, role and name extras of a picture request are copied into its GET_BILD_RESP
	 * reply, so a receiver can match the answer to the picture it asked for; the URL extra is not
	 * copied back.
	 */
	public static final String	DATA_TYPE = PACK_PREFIX + "TYPE";
	public static final String	DATA_CLUB = PACK_PREFIX + "CLUB";
	public static final String	DATA_ROLE = PACK_PREFIX + "ROLE";
	public static final String	DATA_NAME = PACK_PREFIX + "NAME";
	public static final String	DATA_BILDURL = PACK_PREFIX + "BILD";
	/**
	 * Every response carries its KnubbiAsyncErg result under this key.
	 */
	public static final String	DATA_KNUBBIASYNCERG = PACK_PREFIX + "KnubbiAsyncErg";
	/**
	 * Calendar requests carry the calendar id as a long, read with -1 as the default when absent,
	 * and the item as a Parcelable.
	 */
	public static final String	DATA_KALENDERID = PACK_PREFIX + "KALID";
	public static final String	DATA_KNUBBITERMITEM = PACK_PREFIX + "TERMITEM";

	/**
	 * Both calendar requests are answered with the same KALENDER_RESP action.
	 */
	public static final String	ADD_TO_KALENDER = PACK_PREFIX + "addKalender";
	public static final String	DEL_FROM_KALENDER = PACK_PREFIX + "delKalender";

	/**
	 * Each GET_*_ACTION request is answered with its matching GET_*_RESP action.
	 */
	public static final String	GET_TERM_ACTION = PACK_PREFIX + "getTermData";
	public static final String	GET_TERM_RESP = PACK_PREFIX + "getTermResp";
	public static final String	KALENDER_RESP = PACK_PREFIX + "KalResp";

	public static final String	GET_KUK_ACTION = PACK_PREFIX + "getKuKData";
	public static final String	GET_KUK_RESP = PACK_PREFIX + "getKuKResp";
	public static final String	GET_VORST_ACTION = PACK_PREFIX + "getVorstData";
	public static final String	GET_VORST_RESP = PACK_PREFIX + "getVorstResp";

	public static final String	GET_OFFZ_ACTION = PACK_PREFIX + "getOffzData";
	public static final String	GET_OFFZ_RESP = PACK_PREFIX + "getOffzResp";
	public static final String	GET_NGHB_ACTION = PACK_PREFIX + "getNghbData";
	public static final String	GET_NGHB_RESP = PACK_PREFIX + "getNghbResp";
	public static final String	GET_BILD_ACTION = PACK_PREFIX + "getBildData";
	public static final String	GET_BILD_RESP = PACK_PREFIX + "getBildResp";
	public static final String	GET_PW_ACTION = PACK_PREFIX + "getPwData";
	public static final String	GET_PW_RESP = PACK_PREFIX + "getPwResp";
	public static final String	GET_MTGL_ACTION = PACK_PREFIX + "getMtglData";
	public static final String	GET_MTGL_RESP = PACK_PREFIX + "getMtglResp";
	/**
	 * Set at the start of each onHandleIntent call and read by all worker methods, so the workers
	 * must only run after that assignment.
	 */
	private PreferenceData pd = null;
	
	/**
	 * The name given to super is used by IntentService to name its worker thread.
	 */
	public KnubbiDataService() {
		super("KnubbiDataService");
	}

	/**
	 * Chooses the response action and computes the result inside one try block. The broadcast is
	 * built after the block, so the result of the successful branch, the unknown-action branch and
	 * the catch branch is sent the same way.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		KnubbiAsyncErg erg;
		String intent_action = null;
		Intent intent_retval = null;
		Context myContext = getApplicationContext();
		this.pd = PreferenceData.getInstance(myContext);
		
		String action = intent.getAction();
		try {
			// The flag is read once, before dispatch, and passed to every data loader that takes
			// it.
			boolean forceflag = intent.getBooleanExtra(DATA_FORCEFLAG, false);

			if (action.equals(GET_TERM_ACTION)) {
				intent_action = GET_TERM_RESP;
				erg = workOnTermAuftrag(forceflag);
			}
			else if (action.equals(GET_KUK_ACTION)) {
				intent_action = GET_KUK_RESP;
				erg = workOnKuKAuftrag(forceflag);
			}
			else if (action.equals(GET_VORST_ACTION)) {
				intent_action = GET_VORST_RESP;
				erg = workOnVorstAuftrag(forceflag);
			}
			else if (action.equals(GET_OFFZ_ACTION)) {
				intent_action = GET_OFFZ_RESP;
				erg = workOnOffzAuftrag(forceflag);
			}
			else if (action.equals(GET_NGHB_ACTION)) {
				intent_action = GET_NGHB_RESP;
				erg = workOnNghbAuftrag(forceflag);
			}
			else if (action.equals(GET_BILD_ACTION)) {
				String type = intent.getStringExtra(DATA_TYPE);
				String club = intent.getStringExtra(DATA_CLUB);
				String role = intent.getStringExtra(DATA_ROLE);
				String name = intent.getStringExtra(DATA_NAME);
				String bild = intent.getStringExtra(DATA_BILDURL);

				// The reply intent is created here, early, so the request's identifying fields can
				// be copied into it; the common code below reuses it instead of making a new one.
				intent_retval = new Intent();
				intent_action = GET_BILD_RESP;
				intent_retval.putExtra(DATA_TYPE, type);
				intent_retval.putExtra(DATA_CLUB, club);
				intent_retval.putExtra(DATA_ROLE, role);
				intent_retval.putExtra(DATA_NAME, name);
				erg = workOnBildAuftrag(type, club, role, name, bild);
				intent_action = GET_BILD_RESP;
			}
			else if (action.equals(GET_PW_ACTION)) {
				intent_action = GET_PW_RESP;
				erg = workOnPwAuftrag(forceflag);
			}
			else if (action.equals(GET_MTGL_ACTION)) {
				intent_action = GET_MTGL_RESP;
				erg = workOnMtglAuftrag(forceflag);
			}
			else if (action.equals(ADD_TO_KALENDER)) {
				// A missing id arrives as -1 and is passed on unchanged to PreferenceData.
				long myKalId = intent.getLongExtra(DATA_KALENDERID, -1);
				KnubbiTermItem myTerm = intent.getParcelableExtra(DATA_KNUBBITERMITEM);
				intent_action = KALENDER_RESP;
				erg = workOnAddKalender(myKalId, myTerm);
			}
			else if (action.equals(DEL_FROM_KALENDER)) {
				long myKalId = intent.getLongExtra(DATA_KALENDERID, -1);
				KnubbiTermItem myTerm = intent.getParcelableExtra(DATA_KNUBBITERMITEM);
				intent_action = KALENDER_RESP;
				erg = workOnDelKalender(myKalId, myTerm);
			}
			else {
				// An action that matches no branch gets a failure result instead of throwing.
				erg = new KnubbiAsyncErg(-1, "unknown action", "KnubbiDataService:onHandleIntent", 0);
			}
		} catch (Exception e) {
			// The action name is appended to the message. intent_action keeps whatever value the
			// branch had set before the exception, so the failure goes out under that response
			// action.
			erg = new KnubbiAsyncErg(-1, 
					"error in action" + action,
					"KnubbiDataService:onHandleIntent", 0, e);
		}
		// Only the picture branch has already created the reply intent; all other paths get a
		// fresh one here.
		if (intent_retval == null)
			intent_retval = new Intent();
		intent_retval.setAction(intent_action);
		intent_retval.putExtra(DATA_KNUBBIASYNCERG, erg);
		// Delivers the reply to every registered receiver for intent_action; the service returns
		// nothing else to the caller.
		myContext.sendBroadcast(intent_retval);
	}

	/**
	 * Both calendar workers hand the id and item straight to PreferenceData and return its result.
	 */
	private KnubbiAsyncErg workOnAddKalender(long kalid, KnubbiTermItem term) {
		return pd.addTermineToKal(kalid, term);
	}
	
	private KnubbiAsyncErg workOnDelKalender(long kalid, KnubbiTermItem term) {
		return pd.delTermineFromKal(kalid, term);
	}
	
	/**
	 * Each request builds a new loader from pd and the force flag and returns its loadData result
	 * as is. Exceptions propagate to the catch in onHandleIntent.
	 */
	private KnubbiAsyncErg workOnTermAuftrag(boolean forceflag) throws Exception {
		KnubbiTermDaten kte = new KnubbiTermDaten(pd, forceflag);
    	return kte.loadData();
	}
	
	private KnubbiAsyncErg workOnKuKAuftrag(boolean forceflag) throws Exception {
		KnubbiKuKDaten kte = new KnubbiKuKDaten(pd, forceflag);
    	return kte.loadData();
	}
	
	private KnubbiAsyncErg workOnVorstAuftrag(boolean forceflag) throws Exception {
		KnubbiVorstDaten kte = new KnubbiVorstDaten(pd, forceflag);
    	return kte.loadData();
	}
	
	private KnubbiAsyncErg workOnOffzAuftrag(boolean forceflag) throws Exception {
		KnubbiOffzDaten kte = new KnubbiOffzDaten(pd, forceflag);
    	return kte.loadData();
	}
	
	private KnubbiAsyncErg workOnNghbAuftrag(boolean forceflag) throws Exception {
		KnubbiNghbDaten kte = new KnubbiNghbDaten(pd, forceflag);
    	return kte.loadData();
	}

	private KnubbiAsyncErg workOnBildAuftrag(String type, String club, String role,
			String name, String bild) throws Exception {
		// This loader is built without a force flag, and all five request strings, including the
		// URL, are passed through.
		KnubbiBildDaten kte = new KnubbiBildDaten(pd);
		return kte.loadData(type, club, role, name, bild);
	}

	private KnubbiAsyncErg workOnPwAuftrag(boolean forceflag) throws Exception {
		// Uses the same loader class as workOnNghbAuftrag, but calls loadPws instead of loadData.
		KnubbiNghbDaten kte = new KnubbiNghbDaten(pd, forceflag);
		return kte.loadPws();
	}

	private KnubbiAsyncErg workOnMtglAuftrag(boolean forceflag) throws Exception {
		KnubbiMtglDaten kte = new KnubbiMtglDaten(pd, forceflag);
		return kte.loadData();
	}
}
