/*
 * Builds a GraphView in KPH and feeds it speeds through onSpeedChanged. It checks that the saved
 * hex string restores the same samples, pointer and scale, and how the vertical scale steps with
 * recent maxima.
 */
package com.dornefen.speedview.view;

import static org.junit.Assert.assertEquals;

import com.dornefen.speedview.util.DisplayUnits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraphViewTest {

    private static GraphView graph() {
        GraphView graph = new GraphView(RuntimeEnvironment.getApplication());
        graph.setUnits(DisplayUnits.KPH);
        return graph;
    }

    /** Feeds a speed that shows as exactly the given number of kph. */
    private static void feed(GraphView graph, int kph) {
        // Adding 0.5 before converting from m/s keeps truncation on the intended value, e.g. 120
        // becomes 120.5 kph and shows as 120.
        graph.onSpeedChanged((kph + 0.5f) / 3.6f);
    }

    @Test
    public void savedHexStringGivesBackTheSameGraph() {
        GraphView graph = graph();
        for (int kph : new int[]{5, 16, 120, 300}) {
            feed(graph, kph);
        }
        String hex = graph.getHexArray();
        // 5, 16, 120 and 300 give 05, 10, 78 and fa, with 300 stored as 250; the next, unused
        // sample reads 00.
        assertEquals("0510" + "78" + "fa" + "00", hex.substring(0, 10)); // two digits each, capped at 250

        GraphView restored = graph();
        // The pointer is copied before the hex string; after restore it is 4, one past the four
        // samples.
        restored.setArrayPointer(graph.getArrayPointer());
        restored.setHexArray(hex);
        assertEquals(4, restored.getArrayPointer());
        assertEquals(hex, restored.getHexArray());
        // The restored graph's highest sample is the capped 250, which falls in the 200 to 399
        // band, scale 1/4.
        assertEquals(0.25f, restored.getGraphScale(), 0f);
    }

    @Test
    public void scaleStepsWithTheHighestOfTheNewest101Samples() {
        int[] maxima = {49, 50, 99, 100, 199, 200, 399, 400};
        // The scale halves at 50, 100, 200 and 400, and is 2 below 50.
        float[] scales = {2f, 1f, 1f, 1 / 2f, 1 / 2f, 1 / 4f, 1 / 4f, 1 / 8f};
        for (int i = 0; i < maxima.length; i++) {
            GraphView graph = graph();
            feed(graph, maxima[i]);
            assertEquals("max " + maxima[i], scales[i], graph.getGraphScale(), 0f);
        }

        GraphView graph = graph();
        feed(graph, 400);
        for (int i = 0; i < 100; i++) {
            feed(graph, 0);
        }
        // After 400 and then 100 zeros, the 400 is still among the newest 101 samples.
        assertEquals(1 / 8f, graph.getGraphScale(), 0f);
        feed(graph, 0);
        // The 101st zero pushes 400 out of the window, and an all-zero window gives scale 2.
        assertEquals(2f, graph.getGraphScale(), 0f);
    }
}
