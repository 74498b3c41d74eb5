// Stand-in for the pocketsphinx speech recognizer: the model files' folder on the device (the
// stand-in recognizer reads nothing from it).
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets
{
	private final File dir;

	public Assets(Context context)
	{
		dir = new File(context.getFilesDir(), "sync");
	}

	public File syncAssets() throws IOException
	{
		// This only creates the folder, empty; pocketsphinx's syncAssets copies the model files
		// into it.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("cannot create " + dir);
		return dir;
	}
}
