/*
 * Lazily created shared instance hands out labels in two fixed styles: plain 12-point Dialog text
 * in dark blue, and bold 14-point Dialog headers in orange.
 */
package zalmerio.app.common;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Builds the Swing components of the desktop windows (engine and services windows) in one look.
 */
public class ZalmerioUIManager
{
	public static final Color TEXT_COLOR = new Color(0, 51, 102);
	public static final Color HEADER_COLOR = new Color(255, 102, 0);

	private static ZalmerioUIManager current;

	/**
	 * Fonts belong to the instance, while the colors are shared constants.
	 */
	protected Font labelFont = new Font("Dialog", Font.PLAIN, 12);
	protected Font headerFont = new Font("Dialog", Font.BOLD, 14);

	protected ZalmerioUIManager()
	{
	}

	/**
	 * Synchronized so two first callers cannot create two instances; the protected constructor
	 * still lets subclasses exist, but this method only ever returns the one it made.
	 */
	public static synchronized ZalmerioUIManager getInstance()
	{
		if (current == null)
			current = new ZalmerioUIManager();
		return current;
	}

	public JLabel createLabel(String text)
	{
		JLabel label = new JLabel(text);
		label.setFont(labelFont);
		label.setForeground(TEXT_COLOR);
		return label;
	}

	public JLabel createHeaderLabel(String text)
	{
		JLabel label = new JLabel(text);
		label.setFont(headerFont);
		label.setForeground(HEADER_COLOR);
		return label;
	}
}
