import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * ProgressCanvas is a progress bar implementation
 * 
 */

public final class ProgressCanvas extends GameCanvas
{
	/** the text to show */
	private String text;

	/** whether to show the progress bar */
	private boolean showProgress = false;

	/** progress of task completed, 0 to maxProgress */
	private int maxProgress = 100;
	private int progress = 0;

	/** status message */
	private String message = null;

	/** name of task to complete */
	private String taskName = null;

	/** graphics objects for canvas */
	private Graphics graphics = getGraphics();
	/**
	 * Given the display's alpha level count, which the translucent bar fill relies on.
	 */
	private OutlinePainter painter = OutlinePainter.create(graphics, DisplayManager.getDisplay().numAlphaLevels());

	/** fonts for canvas */
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** output text size in pixels */
	private int lineHeight = smallFont.getHeight();

	/** timer to update display */
	private Timer timer = null;

	/**
	 * Creates a new instance of ProgressCanvas.
	 * 
	 * @param text to show
	 * @param taskName name of the task
	 * @param showPercent whether to show the progress bar
	 */
	public ProgressCanvas(final String text, final String taskName, final boolean showPercent)
	{
		this(text);

		this.taskName = taskName;
		this.showProgress = showPercent;

		// Paints once so the canvas has content before it is first shown.
		paintProgress();
	}

	/** Creates a new instance of ProgressCanvas */
	private ProgressCanvas(final String text)
	{
		/* gives access to game canvas */
		super(false);

		/* set canvas options */
		setFullScreenMode(true);
		graphics = getGraphics();

		/* text */
		this.text = text;
	}

	public final void showNotify()
	{
		super.showNotify();

		/* start timer */
		TimerTask task = new TimerTask()
		{
			public final void run()
			{
				/* update the progress */
				progress = Math.min(maxProgress, ++progress);

				/* paint the update */
				paintProgress();
			}
		};

		/* start new timer */
		timer = new Timer();
		// Each showNotify starts a new timer; hideNotify cancels it, so only one runs while the
		// canvas is visible.
		timer.schedule(task, 0, 500);
	}

	public final void hideNotify()
	{
		super.hideNotify();

		/* stop timer */
		timer.cancel();
		timer = null;
	}

	/**
	 * Paint the current progress on screen.
	 */
	public final synchronized void paintProgress()
	{
		/* set background */
		graphics.setColor(ColorTheme.getBaseColor());
		graphics.setFont(titleFont);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		/* set text colors */
		graphics.setColor(ColorTheme.getAccentColor());

		/* draw the message */
		if (text != null)
		{
			graphics.drawString(text, (getWidth() / 2), (getHeight() / 2), Graphics.HCENTER | Graphics.BASELINE);
		}

		/* switch to smaller font */
		graphics.setFont(smallFont);

		/* show percentage marker */
		if (showProgress)
		{
			/* size of progress bar */
			int itemHeight = smallFont.getHeight();
			int progressWidth = getWidth() - (2 * lineHeight) - 1;
			int progressHeight = itemHeight + 4;
			int top = (getHeight() / 2) + smallFont.getHeight();

			/* render the progress */
			painter.setRgb(ColorTheme.getBlendedColor());
			painter.setAlpha(128);
			// Width is proportional to progress: a 200 px bar at 40 of 100 fills 80 px.
			painter.fillRect(lineHeight, top, (progressWidth * progress) / maxProgress, progressHeight);

			/* draw outline */
			graphics.setColor(ColorTheme.getAccentColor());
			graphics.drawRect(lineHeight, top, progressWidth, progressHeight);

			// Moves the text 3 px down inside the bar, which is the text height plus 4.
			top += 3;

			/* the text */
			String progressText = this.taskName + " ... " + this.progress + " %";

			/* append the message */
			if (message != null)
			{
				progressText = progressText + message;
			}

			/* draw outline */
			graphics.setColor(ColorTheme.getBaseColor());
			painter.drawOutlinedString(progressText, (getWidth() / 2), top, Graphics.TOP | Graphics.HCENTER);

			/* draw text */
			graphics.setColor(ColorTheme.getAccentColor());
			graphics.drawString(progressText, (getWidth() / 2), top, Graphics.TOP | Graphics.HCENTER);
		}

		/* flush to screen */
		flushGraphics();
	}

	/**
	 * Animate the progress of this canvas up to the given amount.
	 * @param statusMessage the status message to set
	 * @param totalProgress the progress to animate up to
	 */
	public final void animateProgress(final String statusMessage, int totalProgress)
	{
		/* set message to show */
		message = statusMessage;

		/* show progress */
		for (int percent = progress; percent <= totalProgress; percent++)
		{
			/* set increment */
			percent += 5;
			// Each pass advances by 6, since the body adds 5 and the loop adds 1. From 0 toward 20
			// it paints 5, 11, 17, 20.
			progress = Math.min(totalProgress, percent);

			/* paint progress */
			paintProgress();
		}

		/* paint final state */
		paintProgress();
	}
}
