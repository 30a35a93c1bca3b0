import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 声音播放器
 *
 */
public final class SoundPlayer {
	
	//播放器
	Player player;
	//控制器
	private VolumeControl volumeControl; 
	//各播放声音的名字
	private String[] trackNames = {"open","end","difu","xiandao","donghu","sishui","xinghua","fighting"};
	//各曲目的播放次数，-1 为无限循环
    private byte[] loopCounts = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    //待开始播放的曲目，主循环开始播放后清零
    byte pendingTrack;
    //当前加载的曲目
    byte currentTrack = 0;
    //当前曲目剩余播放次数，-1 为无限循环
    byte loopCount;
 
    private Player loadTrack(String trackName, int loop) {
    	String[] MIME = {"audio/midi","audio/x-wav"};
        try { 
        	if( player != null ){
        		player.close();
        	}
        	player = null; 
        	// The track is always opened as a .mid resource with the MIDI type; the WAV type in
        	// the array is never used.
        	player = Manager.createPlayer(GameCanvas.openResource(this.getClass(),"/sound/" + trackName + ".mid"), MIME[0]); 
        	player.prefetch();
        	volumeControl = (VolumeControl) player.getControl("VolumeControl");
        	// Each newly loaded track starts at volume level 50.
        	volumeControl.setLevel(50);
        } 
        catch(Exception e) { 
        	e.printStackTrace();
        } 
        	return player; 
       } 
	
	final boolean selectTrack(int track,boolean restart) {
		// track is used directly as an index into loopCounts, but trackNames is read at track - 1,
		// so tracks are numbered from 1.
		loopCount = loopCounts[track];
		try{
			// The track is reloaded only when it differs from the previous one or a restart is
			// asked for; otherwise the current player keeps playing.
			if ( currentTrack != (byte)track|| restart) {
				currentTrack = (byte) track ;
				if( player != null ){
					player.close();
				}
				player = null;
				loadTrack(trackNames[currentTrack-1],0);
				// set once the track is loaded: a loader thread may call this while the frame
				// loop starts the player as soon as pendingTrack > 0
				pendingTrack = currentTrack;
			} else {
				pendingTrack = (byte) track ;
			}
			return true;
		}catch(Exception e){
			return false;
		}
		
	}
	
	final void start() { 
		try {
			player.prefetch();
			player.start();
		} catch (Exception e) {
		}
	} 

	final boolean stop() { 
		try {
			player.stop();
			// Both paths return false, so the result gives no sign of whether stopping succeeded.
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
