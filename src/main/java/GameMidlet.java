/*
 * MIDlet entry point: the first startApp builds a GameCanvas and launches it, and later calls go
 * to resumeGame. createView makes a new canvas the current display and starts its loop, and
 * destroyApp stops that view before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口，初始化游戏
 */
public final class GameMidlet extends MIDlet {
	
	/****记录启动次数****/
	public static int launchCount = 0;
	
	//view
	private GameCanvas view;

	public final void startApp() {
		if (launchCount == 0) {
			new GameCanvas(this, 0).launch();
			launchCount++;
		} else {
			resumeGame();
		}
	}

	public final void pauseApp() {
		
	}

	public final void destroyApp(boolean unconditional) {
		view.stop();
		notifyDestroyed();
	}
	
	public void createView(){
		view = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(view);
		view.startLoop();
	}
	
	public void init(){
		createView();
	}
	
	public void resume(){
		resumeGame();
	}
	
	public void resumeGame(){}
	
}
