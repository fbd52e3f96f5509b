/*
 * Draws a 26x26 grid of error-correction samples as a wire mesh. The constructor maps each sample
 * from the table's bounds into panel pixels once. paintComponent then connects each point to its
 * left and upper neighbours.
 */
package com.garrafen.toolbox;

import com.garrafen.proscript.ErrorCorrectionSample;
import com.garrafen.proscript.ErrorCorrectionTable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class ECTDisplayPanel extends JPanel {

    /**
     * A row-major [y][x] grid that holds panel coordinates, not the table's original coordinates.
     */
    private final ErrorCorrectionSample points[][];
    private static final int PADDING = 20;

    ECTDisplayPanel(ErrorCorrectionTable sampleTable, int w, int h) {
        points = new ErrorCorrectionSample[26][26];
        for (int y = 0; y < points.length; y++) {
            ErrorCorrectionSample[] row = points[y];
            for (int x = 0; x < row.length; x++) {
                // Samples are read row by row, so the table needs at least 676 entries.
                ErrorCorrectionSample p = sampleTable.getSamples().get((y * 26) + x);

                double xf = ((double) p.getX() - sampleTable.getBoundX1()) / ((double) sampleTable.getBoundX2() - sampleTable.getBoundX1());
                double yf = ((double) p.getY() - sampleTable.getBoundY1()) / ((double) sampleTable.getBoundY2() - sampleTable.getBoundY1());

                // The normalized position is spread over the size minus the 20-pixel padding and
                // shifted by 10, which leaves a 10-pixel margin on each side: with w = 400, xf =
                // 0.5 lands at 200 and xf = 1 at 390.
                int csx = (int) (xf * (w - PADDING) + PADDING / 2.0);
                int csy = (int) (yf * (h - PADDING) + PADDING / 2.0);

                points[y][x] = new ErrorCorrectionSample(csx, csy);
            }
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setColor(Color.white);
        // The panel is cleared to white first because the mesh itself only draws lines.
        g2.fillRect(0, 0, getWidth(), getHeight());

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        g2.setColor(Color.black);
        for (int y = 0; y < points.length; y++) {
            ErrorCorrectionSample[] row = points[y];
            for (int x = 0; x < row.length; x++) {
                if (x > 0) {
                    ErrorCorrectionSample a = points[y][x - 1];
                    ErrorCorrectionSample b = points[y][x];
                    g2.drawLine(a.getX(), a.getY(), b.getX(), b.getY());
                }

                if (y > 0) {
                    ErrorCorrectionSample a = points[y - 1][x];
                    ErrorCorrectionSample b = points[y][x];
                    g2.drawLine(a.getX(), a.getY(), b.getX(), b.getY());
                }
            }
        }
    }
}
