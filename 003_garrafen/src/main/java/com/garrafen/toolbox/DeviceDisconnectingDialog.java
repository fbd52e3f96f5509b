/*
 * Builds an undecorated, screen-sized dialog that dims everything behind it and shows a
 * disconnection animation above an OK button that disposes the dialog. createDialog captures the
 * screen into the background field and passes it to blurImage. That method shrinks the image,
 * applies getGaussianBlurFilter horizontally and then vertically, and scales it back up, after
 * which darkenImage halves its brightness. The result becomes the icon of a label that serves as
 * the content pane, and the centered band of controls is laid over it.
 */
package com.garrafen.toolbox;

import com.garrafen.toolbox.resources.Resources;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DeviceDisconnectingDialog
{
	/**
	 * Holds the latest screen capture, or an all-black fallback, and is replaced on every
	 * createDialog call.
	 */
	private Image background;

	JDialog createDialog()
	{
		final JDialog dialog = new JDialog();

		final JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		// Its width equals the screen's, so the 255-pixel band spans the backdrop from edge to
		// edge.
		contentPanel.setPreferredSize(new Dimension(getScreenDimensions().width, 255));

		// Panel for icon
		final JPanel imagePanel = new JPanel();
		imagePanel.setLayout(new FlowLayout());
		imagePanel.setBackground(new Color(0xE5E5E5));
		// This image is resolved relative to this class's package, while the button images come
		// from the Resources class's package.
		final ImageIcon disconnectIcon = new ImageIcon(getClass().getResource("Lost-Connection-2.gif"));
		final JLabel jLabelImage = new JLabel(disconnectIcon);
		imagePanel.add(jLabelImage);
		contentPanel.add(imagePanel);

		// Panel for button
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.setBackground(new Color(0xE5E5E5));

		final JButton donebutton = new JButton();
		donebutton.setBorderPainted(false);
		donebutton.setContentAreaFilled(false);
		donebutton.setFocusPainted(false);
		donebutton.setPreferredSize(new Dimension(99, 43));

		final ImageIcon ok_icon = new ImageIcon(Resources.class.getResource("ok-btn.gif"));
		final ImageIcon ok_hover_icon = new ImageIcon(Resources.class.getResource("ok-btn-hover.gif"));

		donebutton.setIcon(ok_icon);
		donebutton.setRolloverIcon(ok_hover_icon);

		donebutton.addActionListener(e -> dialog.dispose());

		buttonPanel.add(donebutton); //Add to button panel

		contentPanel.add(buttonPanel);  //Add button panel to content panel

		// Center the content panel
		final JPanel centerPanel = new JPanel();
		// A GridBagLayout with one child and no constraints centers that child, and the
		// transparency lets the blurred backdrop show around it.
		centerPanel.setLayout(new GridBagLayout());
		centerPanel.setOpaque(false);
		centerPanel.add(contentPanel);

		dialog.setUndecorated(true);

		// The screen is captured before the dialog is shown so the overlay's backdrop does not
		// contain itself. Where it can't be captured, a plain backdrop of the screen's size is used.
		try {
			Robot rob = new Robot();
			Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
			background = rob.createScreenCapture(new Rectangle(0, 0, (int)screenDimension.getWidth(), (int)screenDimension.getHeight()));
		} catch (AWTException | HeadlessException ex) {
			background = new BufferedImage(getScreenDimensions().width, getScreenDimensions().height, BufferedImage.TYPE_INT_RGB);
		}
		Image dimmedBackground = darkenImage( blurImage( background ) );

		ImageIcon imageIcon = new ImageIcon(dimmedBackground);
		JLabel jLabel = new JLabel();
		// BorderLayout lets the label act as a container, so the centerPanel added later fills its
		// center on top of the icon.
		jLabel.setLayout(new BorderLayout());
		jLabel.setIcon(imageIcon);

		dialog.setContentPane(jLabel);
		dialog.pack();
		dialog.setSize(getScreenDimensions());

		dialog.add(centerPanel);
		dialog.setVisible(true);
		dialog.setModal(true);



		return dialog;
	}

	private Dimension getScreenDimensions() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/**
	 * Builds a one-dimensional Gaussian kernel of 2*radius+1 taps with sigma radius/3, wide for a
	 * horizontal pass or tall for a vertical one. For radius 2, the offsets 0, ±1 and ±2 normalize
	 * to about 0.598, 0.194 and 0.007. EDGE_NO_OP leaves the outer radius pixels unfiltered.
	 */
	protected ConvolveOp getGaussianBlurFilter(int radius, boolean horizontal) {
		if (radius < 1) {
			throw new IllegalArgumentException("The radius must be 1 or greater");
		}

		int size = radius * 2 + 1;
		float[] data = new float[size];

		float sigma = radius / 3.0f;
		float twoSigmaSquare = 2.0f * sigma * sigma;
		float sigmaRoot = (float) Math.sqrt(twoSigmaSquare * Math.PI);
		float total = 0.0f;

		for (int i = -radius; i <= radius; i++) {
			float distance = i * i;
			int index = i + radius;
			data[index] = (float) Math.exp(-distance / twoSigmaSquare) / sigmaRoot;
			total += data[index];
		}

		// Dividing by the sum makes the weights add up to 1, so the blur keeps the overall
		// brightness; the sigmaRoot factor cancels out here.
		for (int i = 0; i < data.length; i++) {
			if (total != 0.0f) data[i] /= total;
		}

		Kernel kernel = null;
		if (horizontal) {
			kernel = new Kernel(size, 1, data);
		} else {
			kernel = new Kernel(1, size, data);
		}

		return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
	}

	private Image blurImage(Image image) {
		// Integer division passes 5/2 = 2 as the radius, which gives a 5-tap kernel.
		int blurRadius = 5;

		BufferedImage bufferedImage = (BufferedImage) image;

		// Blurring at half size costs less and widens the blur once the image is scaled back up;
		// for example, 1920x1080 goes to 960x540 and back.
		bufferedImage = modifyImageWidth(bufferedImage, bufferedImage.getWidth() / 2);

		BufferedImage blurredHorizontalImage = getGaussianBlurFilter(blurRadius / 2, true).filter(bufferedImage, null);

		// Running the vertical pass on the horizontal result gives a separable two-dimensional
		// Gaussian blur.
		BufferedImage blurredVerticalImage = getGaussianBlurFilter(blurRadius / 2, false).filter(blurredHorizontalImage, null);

		return modifyImageWidth(blurredVerticalImage, blurredVerticalImage.getWidth() * 2);
	}

	/**
	 * The height is the width divided by the original aspect ratio, truncated to an int; 960
	 * divided by 1920/1080 gives 540.
	 */
	private BufferedImage modifyImageWidth(BufferedImage originalBufferedImage, int width) {
		// keep the correct aspect ratio of the image while using the new width
		int newImageHeight = (int) (width / ((float) originalBufferedImage.getWidth() / (float) originalBufferedImage.getHeight()));

		BufferedImage outputImage = new BufferedImage(width, newImageHeight, originalBufferedImage.getType());

		Graphics2D g2d = outputImage.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.drawImage(originalBufferedImage, 0, 0, outputImage.getWidth(), outputImage.getHeight(), null);
		g2d.dispose();

		return outputImage;
	}

	private Image darkenImage(Image image) {
		// A scale of 0.5 with no offset halves every color component, so 200 becomes 100.
		return new RescaleOp(.5f, 0, null).filter((BufferedImage) image, null);
	}
}
