/*
 * Plays the clue video full screen, with the standard play, pause and seek controls. The file name
 * is stored under VIDEO, and the video is fetched from the game server's clue folder.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Reproduce a pantalla completa el vídeo de la pista (VIDEO), como Pista3 lo muestra en pequeño. */
public class Videos extends Activity {

	SharedPreferences preferences;
	private Context context = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videos);

		context = getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		String video = preferences.getString("VIDEO", null);

		VideoView videoView = (VideoView) findViewById(R.id.video1);
		MediaController mediaController = new MediaController(this);
		// Anchoring places the controller over the video view. start only queues playback, which
		// begins once the stream is prepared.
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse("http://www.servidor-juego.example/CaminoSantiago/app/pistas/" + video));
		videoView.start();
	}
}
