// Stand-in for the pocketsphinx speech recognizer: the builder; the settings are accepted and
// unused, since the stand-in hears nothing.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup
{
	private SpeechRecognizerSetup()
	{
	}

	public static SpeechRecognizerSetup defaultSetup()
	{
		return new SpeechRecognizerSetup();
	}

	public SpeechRecognizerSetup setAcousticModel(File model)
	{
		return this;
	}

	public SpeechRecognizerSetup setDictionary(File dictionary)
	{
		return this;
	}

	public SpeechRecognizerSetup setRawLogDir(File dir)
	{
		return this;
	}

	public SpeechRecognizerSetup setKeywordThreshold(float threshold)
	{
		return this;
	}

	public SpeechRecognizer getRecognizer() throws IOException
	{
		// This never fails, even with no model files, unlike pocketsphinx.
		return new SpeechRecognizer();
	}
}
