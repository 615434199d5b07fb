/*
 * Supplies per-quadrant dashboard content: a notification flag, title, subtitle and scale, each
 * looked up by quadrant position.
 */
package com.normefen.apps.edyn.models;

public interface IDashboardViewDatasource {

    boolean quadrantHasNotification(int quadrantPosition);

    String titleForQuadrant(int quadrantPosition);

    String subtitleForQuadrant(int quadrantPosition);

    float scaleForQuadrant(int quadrantPosition);

}
