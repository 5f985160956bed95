// Stand-in for the GraphView 3 data point interface.
package com.jjoe64.graphview;

public interface GraphViewDataInterface {
    double getX();

    double getY();
}
