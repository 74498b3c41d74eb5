// Stand-in for the pocketsphinx speech recognizer (a device: microphone + recognizer): the
// listener it would report to.
package edu.cmu.pocketsphinx;

public interface RecognitionListener
{
	void onBeginningOfSpeech();

	void onEndOfSpeech();

	void onPartialResult(Hypothesis hypothesis);

	void onResult(Hypothesis hypothesis);

	void onError(Exception e);

	void onTimeout();
}
