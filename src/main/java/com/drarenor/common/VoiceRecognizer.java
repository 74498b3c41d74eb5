/*
 * Runs as an IntentService that listens with PocketSphinx for one fixed keyphrase and, when it
 * hears it, wakes the screen and opens the speech-to-text activity through VoiceUtil. The
 * recognizer is kept in the shared SHVar singleton, not in the service, so the first intent builds
 * it and later intents only restart its keyword search. The static sphinxRecognizerService flag is
 * set by VoiceUtil and read in each speech callback. When it is false, those callbacks cancel and
 * stop the recognizer and stop this service instead of listening on.
 */
package com.drarenor.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class VoiceRecognizer extends IntentService implements RecognitionListener {

	private final String LOG_TAG = "[VoiceRecognizer]";
	/**
	 * VoiceUtil.startVoiceService sets this to true before starting the service, and
	 * stopVoiceService sets it to false; the speech callbacks read it to decide between tearing
	 * down and listening on.
	 */
	public static boolean sphinxRecognizerService = true;
	/**
	 * Name of the keyphrase search that setupRecognizer registers; it is the only search this
	 * class ever starts.
	 */
	private static final String KWS_SEARCH = "wakeup";
	private static final String KEYPHRASE = "dreamy";
	/**
	 * Keyword threshold passed to the recognizer setup in setupRecognizer.
	 */
	private static final float KThreshold = (float) 1e-20;

	public VoiceRecognizer() {
		super("VoiceRecognizer");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DLog.d("pocket", "onHandleIntent : ");
		ActivityManager am = (ActivityManager) this.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the first running process is checked: it must be this app in the foreground
		List<RunningAppProcessInfo> pids = am.getRunningAppProcesses();
		for (Iterator<RunningAppProcessInfo> iterator = pids.iterator(); iterator
				.hasNext();) {
			RunningAppProcessInfo processInfo = iterator.next();

			DLog.d(LOG_TAG, "packageName = " + "" + ", importance = "
					+ processInfo.importance);

			if (processInfo.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				stopSelf();
				return;
			} else {
				String package_name = processInfo.processName;
				DLog.d(LOG_TAG, "packageName = " + package_name);
				// Only a match breaks out to the recognizer setup below; every other case returns
				// before reaching it.
				if (package_name.equals(this.getPackageName())) {
					break;
				} else {
					stopSelf();
					return;
				}
			}
		}

		// A recognizer built by an earlier intent is reused, so only its keyword search is
		// restarted.
		if (SHVar.get().sphinxRecognizer == null) {
			prepareRecognizer();
		} else {
			switchSearch(KWS_SEARCH);
		}
	}

	/**
	 * Copies the bundled model assets to storage, builds the recognizer from them, then starts the
	 * keyword search. An IOException is only logged, and listening does not start.
	 */
	public void prepareRecognizer() {
		DLog.d(LOG_TAG, "prepareRecognizer : ");
		Exception ex = null;
		try {
			Assets asset = new Assets(this);
			File assetDir = asset.syncAssets();
			setupRecognizer(assetDir);
		} catch (IOException e) {
			ex = e;
		}

		if (ex != null) {
			DLog.d(LOG_TAG, "prepareRecognizer : " + ex.toString());
		} else {
			SHVar.get().sphinxRecognizer.startListening(KWS_SEARCH);
		}
	}

	/**
	 * Stores the recognizer in SHVar before adding this listener and the keyphrase search, and the
	 * search must exist before any startListening(KWS_SEARCH) call.
	 */
	private void setupRecognizer(File assetsDir) throws IOException {
		SHVar.get().sphinxRecognizer = SpeechRecognizerSetup.defaultSetup()
				.setAcousticModel(new File(assetsDir, "en-us-ptm"))
				.setDictionary(new File(assetsDir, "cmudict-en-us.dict"))
				.setRawLogDir(assetsDir).setKeywordThreshold(KThreshold)
				.getRecognizer();
		SHVar.get().sphinxRecognizer.addListener(this);
		SHVar.get().sphinxRecognizer
				.addKeyphraseSearch(KWS_SEARCH, KEYPHRASE);
	}

	/**
	 * Always stops the current search first. Listening restarts only for KWS_SEARCH, so any other
	 * name leaves the recognizer stopped.
	 */
	private void switchSearch(String searchName) {
		SHVar.get().sphinxRecognizer.stop();

		DLog.d("pocket", "switchSearch : " + searchName);
		if (searchName.equals(KWS_SEARCH))
			SHVar.get().sphinxRecognizer.startListening(searchName);
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onEndOfSpeech() {
		DLog.d("pocket",
				"onEndOfSpeech : "
						+ SHVar.get().sphinxRecognizer.getSearchName());
		DLog.d("pocket", "KThreshold : " + KThreshold);
		// With the service flag cleared, the end of speech shuts the recognizer and the service
		// down. Otherwise it makes sure the keyword search is the active one again.
		if (!sphinxRecognizerService) {
			if (SHVar.get().sphinxRecognizer != null) {
				SHVar.get().sphinxRecognizer.cancel();
				SHVar.get().sphinxRecognizer.stop();
				this.stopSelf();
			}
		} else if (!SHVar.get().sphinxRecognizer.getSearchName().equals(
				KWS_SEARCH))
			switchSearch(KWS_SEARCH);
	}

	/**
	 * Wakes the screen first, then launches the speech-to-text activity, passing this service as
	 * the context.
	 */
	public void doAction() {
		Utils.wakeUpScreen(this);
		VoiceUtil.startGoogleSTT(this);
	}

	@Override
	public void onPartialResult(Hypothesis hypothesis) {
		if (hypothesis == null)
			return;

		// Uses the same teardown as onEndOfSpeech, so a hypothesis that arrives after
		// stopVoiceService ends the service.
		if (!sphinxRecognizerService) {
			DLog.d("pocket", "onPartialResult sphinxRecognizerService : "
					+ sphinxRecognizerService);
			if (SHVar.get().sphinxRecognizer != null) {
				SHVar.get().sphinxRecognizer.cancel();
				SHVar.get().sphinxRecognizer.stop();
				this.stopSelf();
			}
			return;
		}

		String text = hypothesis.getHypstr();
		DLog.d(LOG_TAG, "onPartialResult : " + text);
		// ttsUnder20 in VoiceUtil sets dreamySpeaking to true before speaking, and while it is
		// true a heard keyphrase is ignored.
		if (SHVar.get().dreamySpeaking == false) {
			// The whole partial hypothesis must equal the keyphrase exactly; longer text
			// containing it does not match.
			if (text.equals(KEYPHRASE)) {
				// Restarting the search ends this utterance, so its later partial results do not
				// fire the wake action again.
				switchSearch(KWS_SEARCH);
				doAction();
			}
		}
	}

	@Override
	public void onResult(Hypothesis hypothesis) {
		if (hypothesis != null) {
			DLog.d("pocket", "onResult : " + hypothesis.getHypstr());
		}
	}

	@Override
	public void onError(Exception e) {
		DLog.d("pocket", "onError : " + e.getMessage());
	}

	@Override
	public void onTimeout() {
		DLog.d("pocket", "onTimeout : " + KWS_SEARCH);
		// Restarting the search on timeout keeps the keyphrase listening going.
		switchSearch(KWS_SEARCH);
	}
}
