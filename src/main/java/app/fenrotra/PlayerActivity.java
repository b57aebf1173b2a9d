/*
 * The app's start: plays the film a VIEW intent names (or the last one) through VlcEngine, resumes
 * it where it was left, and saves FilmState to the files dir when it goes to the background.
 */
package app.fenrotra;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class PlayerActivity extends Activity implements Engine.Listener{
  private FilmState state;
  private Engine engine;
  private String filmId;

  private File stateFile(){
    return new File(getFilesDir(),"state.json");
  }

  @Override protected void onCreate(Bundle saved){
    super.onCreate(saved);
    state = new FilmState();
    try{
      if(stateFile().exists())
        state = FilmState.fromJson(new JSONObject(new String(Files.readAllBytes(stateFile().toPath()),StandardCharsets.UTF_8)));
    }catch(Exception ignored){}  //~ an unreadable state starts empty
    state.cleanResume(System.currentTimeMillis());

    engine = new VlcEngine(this);
    engine.setListener(this);
    SurfaceView view = new SurfaceView(this);
    //~ a tap toggles play / pause
    view.setOnClickListener(v->{
      if(engine.isPlaying()) engine.pause();
      else engine.play();
    });
    setContentView(view);
    engine.attach(view);

    Uri uri = getIntent().getData();
    //~ getLastPathSegment is already decoded
    FilmState.Film film = uri!=null ? state.addLoose(uri.toString(),uri.getLastPathSegment(),0,0)
      : state.film(state.lastId);
    if(film==null) return;
    //~ also sets lastId
    state.addRecent(film);
    filmId = film.id;
    engine.prepare(film.uri);
    long at = state.resumePos(film.id);
    if(at>=0) engine.seekTo(at,true);
    engine.play();
  }

  @Override protected void onPause(){
    super.onPause();
    if(filmId!=null) state.setResume(filmId,engine.position(),engine.duration(),System.currentTimeMillis());
    engine.pause();
    try{
      Files.write(stateFile().toPath(),state.toJson().toString().getBytes(StandardCharsets.UTF_8));
    }catch(Exception e){
      onError("The state cannot be saved");
    }
  }

  @Override protected void onDestroy(){
    engine.release();
    super.onDestroy();
  }

  @Override public void onError(String message){
    Toast.makeText(this,message,Toast.LENGTH_LONG).show();
  }

  @Override public void onReady(){}
  @Override public void onPlaying(boolean playing){}
  @Override public void onEnded(){}
  @Override public void onVideoSize(int width,int height,float pixelAspect){}
  @Override public void onTracks(){}
  @Override public void onEmbeddedText(String text){}
}
