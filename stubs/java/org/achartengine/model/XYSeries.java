// Stand-in for AChartEngine's org.achartengine.model.XYSeries (not served by Maven Central): the
// titled list of (x, y) points the statistics build, with the members they call.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public XYSeries(String title) {
        this.title = title;
    }

    public synchronized void add(double x, double y) {
        points.add(new double[] {x, y});
    }

    /** Inserts the point at index, moving the later points up. */
    public synchronized void add(int index, double x, double y) {
        points.add(index, new double[] {x, y});
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    public synchronized void remove(int index) {
        points.remove(index);
    }
}
