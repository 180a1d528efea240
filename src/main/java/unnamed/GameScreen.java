/*
 * A full-screen GameCanvas that hands painting to GameManager, sends key and pointer events to
 * KeyInput, and turns visibility changes into Midlet pause and resume calls. Drawing happens only
 * while the midlet is not paused and GameManager is initialized. Two debug overlays, switched by
 * KeyInput.sequenceToggled, draw an fps counter or loader status in the top 24 pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import phone.Midlet;

public final class GameScreen extends GameCanvas
{
	private static GameManager game;
	public static boolean painting = false;

	// When false, drawPixelBlock fills the area with black instead of calling drawRGB
	public static boolean rgbMode = false;
	
	public GameScreen(GameManager game)
	{
		// Passing false keeps keyPressed and keyReleased callbacks active instead of suppressing
		// them.
		super(false);
		setFullScreenMode(true);
		
		// The size is read after switching to full screen, so GameConfig2 gets the dimensions
		// reported at that point.
		GameConfig2.screenWidth = (short) getWidth();
		GameConfig2.screenHeight = (short) getHeight();
		
		GameScreen.game = game;
	}

	public final void paint(final Graphics g)
	{
		try
		{
			if (!Midlet.paused)
			{
				if (GameManager.initialized)
				{
					GameManager.paintScreen(g);
					
					if (KeyInput.sequenceToggled[0])
					{
						final String fps = updateFps();
						g.setClip(0, 0, GameConfig2.screenWidth, 24);
						g.setColor(0);
						g.fillRect(0, 0, GameConfig2.screenWidth, 24);
						g.setColor(0x00ffffff);
						g.drawString(fps, 2, 2, 0);
					}
					// This overlay fills the same 24-pixel strip as the fps overlay, so when both
					// toggles are on the status text replaces the fps text.
					if (KeyInput.sequenceToggled[1])
					{
						final String info = Loader.getStatusText();
						g.setClip(0, 0, GameConfig2.screenWidth, 24);
						g.setColor(0);
						g.fillRect(0, 0, GameConfig2.screenWidth, 24);
						g.setColor(0x00ffffff);
						g.drawString(info, 2, 2, 0);
					}
				}
			}
		}
		finally
		{
			// The painting flag is cleared in finally, so it resets even when painting is skipped
			// or paintScreen throws.
			painting = false;
		}
	}

	/**
	 * Press and release share onKey, told apart by the boolean.
	 */
	public final void keyPressed(final int keyCode)
	{
		KeyInput.onKey(keyCode, true);
	}

	public final void keyReleased(final int keyCode)
	{
		KeyInput.onKey(keyCode, false);
	}

	public final void pointerPressed(final int x, final int y)
	{
		KeyInput.pointerDown(x, y);
	}

	public final void pointerDragged(final int x, final int y)
	{
		KeyInput.pointerDrag(x, y);
	}

	public final void pointerReleased(final int x, final int y)
	{
		KeyInput.pointerUp(x, y);
	}

	/**
	 * Leaving the display pauses the game; showNotify resumes it.
	 */
	public final void hideNotify()
	{
		Midlet.pauseGame();
	}

	public final void showNotify()
	{
		Midlet.resumeGame();
	}
	
	// Fps counter
	private static int frameCount = -1;
	private static long fpsStartTime = 0;
	private static String fpsText = "fps: ?";
	
	/**
	 * The first call opens a one-second window with the count at 1, and each later call adds one.
	 * The first call at or past 1000 ms publishes the count and reopens the window; if that is the
	 * 31st call, the text becomes "fps: 31".
	 */
	private static String updateFps()
	{
		if (frameCount == -1)
		{
			fpsStartTime = System.currentTimeMillis();
			frameCount = 1;
		}
		else
		{
			frameCount++;
			if (System.currentTimeMillis() - fpsStartTime >= 1000)
			{
				fpsText = new StringBuffer().append("fps: ").append(frameCount).toString();
				frameCount = -1;
			}
		}
		return fpsText;
	}
	
	public static void drawPixelBlock(final Graphics g, final int[] rgb, final int off,
			                   final int scansize, final int x, final int y,
			                   final int w, final int h, final boolean alpha)
	{
		if (rgbMode)
		{
			g.drawRGB(rgb, off, scansize, x, y, w, h, alpha);
		}
		else
		{
			g.setColor(0);
			g.fillRect(x, y, w, h);
		}
	}
	
	/**
	 * Draw an image region.
	 */
	public static void drawImageRegion(final Graphics g, final Image src,
			                    final int sx, final int sy, final int sw, final int sh,
			                    final int trans, final int dx, final int dy, final int anchor)
	{
			// Arguments go straight to Graphics.drawRegion, so trans and anchor take the Sprite
			// transform and Graphics anchor constants.
			g.drawRegion(src, sx, sy, sw, sh, trans, dx, dy, anchor);
	}
}
