// Stand-in for the pocketsphinx speech recognizer (a device: microphone + recognizer): it hears
// nothing, so it never calls its listeners.
package edu.cmu.pocketsphinx;

public class SpeechRecognizer
{
	private volatile String searchName = "";

	SpeechRecognizer()
	{
	}

	public void addListener(RecognitionListener listener)
	{
	}

	public void addKeyphraseSearch(String name, String keyphrase)
	{
	}

	public void startListening(String searchName)
	{
		this.searchName = searchName;
	}

	public void stop()
	{
	}

	public void cancel()
	{
	}

	/** The search last started ("" before any). */
	public String getSearchName()
	{
		return searchName;
	}
}
