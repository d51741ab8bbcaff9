/*
 * Draws line graphs on shared axes and animates between data sets. reload pulls each graph's color
 * and points from the DataSource, builds one data-space rectangle covering all points and the y
 * range 0 to 1, and picks rounded axis label steps. animateToNewValues keeps the previous set as
 * the starting state and restarts the clock. onDraw blends old and new rectangles, colors and
 * point positions by a smoothed one-second progress, redrawing until it reaches 1. A tap
 * highlights the closest point within a distance threshold.
 */
package com.minelix.bitacora.reports.graph.xy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minelix.bitacora.util.ColorInterpolator;
import com.minelix.bitacora.util.SmoothInterpolator;

import java.util.ArrayList;
import java.util.List;

public class XYGraphView extends View {

    public static final float CIRCLE_RADIUS = 2f;
    public static final float HIGHLIGHTED_CIRCLE_RADIUS = 4f;
    public static final float LEFT_MARGIN = 15f;
    public static final float RIGHT_MARGIN = 5f;
    public static final float TOP_MARGIN = 30f;
    public static final float BOTTOM_MARGIN = 20f;

    public static final int MAX_POINTS_FOR_CIRCLES = 35;
    public static final long ANIMATION_DURATION = 1000;

    /**
     * reload asks for the graph count, then each graph's color and points by index, then a label
     * for each chosen axis position in data units.
     */
    public interface DataSource {
        int xyGraphViewGetNmuberOfGraphs(XYGraphView xyGraphView);
        int xyGraphViewGetColorForGraph(XYGraphView xyGraphView, int graphIndex);
        List<PointF> xyGraphViewGetPointsForGraph(XYGraphView xyGraphView, int graphIndex);
        String xyGraphViewGetXAxisLabel(XYGraphView xyGraphView, float xCoord);
        String xyGraphViewGetYAxisLabel(XYGraphView xyGraphView, float yCoord);
        String xyGraphViewGetAnnotationString(XYGraphView xyGraphView, PointF point, int graphIndex);
    }

    /**
     * One graph's color and its data-space points, kept as the same list the data source returned.
     */
    class Graph {
        int color;
        List<PointF> points;

        public Graph(int color, List<PointF> points) {
            this.color = color;
            this.points = points;
        }
    }

    class AxisLabel {
        float position;
        String title;

        public AxisLabel(float position, String title) {
            this.position = position;
            this.title = title;
        }
    }

    /**
     * The old graphs and rectangle are null on the first load, so onDraw then draws the new values
     * without blending.
     */
    private List<Graph> graphs, oldGraphs;
    private RectF graphRect, oldGraphRect;
    private float currentAnimationProgress;
    /**
     * Rectangle blended for the current frame; touch handling maps points through it so taps match
     * what was last drawn.
     */
    private RectF currentGraphRect = new RectF();
    private List<AxisLabel> xAxisLabels, yAxisLabels;
    private Paint strokePaint = new Paint(), fillPaint = new Paint();
    private TextPaint textPaint = new TextPaint();
    private float leftMargin, rightMargin, topMargin, bottomMargin;
    private Path path = new Path();
    private PointF point = new PointF(), point2 = new PointF();
    private long animationStartTime;
    private DataSource dataSource;
    /**
     * The tapped data point, matched by reference in drawPoints; null means no highlight.
     */
    private PointF currentAnnotationPoint;
    private float circleRadius;
    private float highlightedCircleRadius;

    public XYGraphView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Sizes are in dp and scaled to pixels here; for example a 15 dp left margin becomes 45 px
        // at density 3.
        float density = getContext().getResources().getDisplayMetrics().density;
        strokePaint.setStrokeWidth(5 * density);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        circleRadius = CIRCLE_RADIUS * density;
        highlightedCircleRadius = HIGHLIGHTED_CIRCLE_RADIUS * density;
        leftMargin = LEFT_MARGIN * density;
        rightMargin = RIGHT_MARGIN * density;
        topMargin = TOP_MARGIN * density;
        bottomMargin = BOTTOM_MARGIN * density;
    }

    /**
     * The current values move into the old slots first, so onDraw blends from what was last shown,
     * while labels switch at once. The highlight is dropped because its point may not be in the
     * new lists.
     */
    void animateToNewValues(List<Graph> newGraphs, RectF newGraphRect, List<AxisLabel> newXAxisLabels, List<AxisLabel> newYAxisLabels) {
        this.oldGraphs = graphs;
        graphs = newGraphs;

        this.oldGraphRect = graphRect;
        graphRect = newGraphRect;

        xAxisLabels = newXAxisLabels;
        yAxisLabels = newYAxisLabels;

        animationStartTime = System.currentTimeMillis();
        currentAnnotationPoint = null;
        invalidate();
    }

    /**
     * Returning true for every event keeps the gesture coming to this view, so its ACTION_UP
     * arrives and is treated as a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if(action == MotionEvent.ACTION_UP)
            tryHighlightClosestGraphPointToPoint(new PointF(event.getX(), event.getY()));
        return true;
    }

    /**
     * Each data point is mapped through the last drawn rectangle and its squared pixel distance to
     * the tap is compared with a threshold that starts at 400 times density. Each match lowers the
     * threshold to its own distance, so the closest point wins, and a later point at an equal
     * distance replaces an earlier one.
     */
    private void tryHighlightClosestGraphPointToPoint(PointF point) {
        if (graphs == null)
            return;

        float maxDistance = 400f * getContext().getResources().getDisplayMetrics().density;
        PointF p = new PointF();

        int closestGraphPointGraphIndex = -1;
        for (Graph graph : graphs) {
            for (PointF gp : graph.points) {
                p.x = gp.x;
                p.y = gp.y;
                fixPointForGraphRect(p, currentGraphRect);

                float distance = (p.x-point.x)*(p.x-point.x) + (p.y-point.y)*(p.y-point.y);
                if (distance <= maxDistance) {
                    currentAnnotationPoint = gp;
                    int graphColor = graph.color;
                    closestGraphPointGraphIndex = graphs.indexOf(graph);
                    maxDistance = distance;
                }
            }
        }

        if (closestGraphPointGraphIndex >= 0) {
            p.x = currentAnnotationPoint.x;
            p.y = currentAnnotationPoint.y;
            String annotation = dataSource.xyGraphViewGetAnnotationString(this, p, closestGraphPointGraphIndex);
            fixPointForGraphRect(p, currentGraphRect);
        } else {
            currentAnnotationPoint = null;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (graphs == null)
            return;

        currentAnimationProgress = getAnimationProgress();
        // Each edge is blended linearly; at progress 0.25 a left edge moving from 0 to 8 sits at
        // 2.
        if (oldGraphRect == null) {
            currentGraphRect.left = graphRect.left;
            currentGraphRect.top = graphRect.top;
            currentGraphRect.right = graphRect.right;
            currentGraphRect.bottom = graphRect.bottom;
        } else {
            currentGraphRect.left = (1-currentAnimationProgress)* oldGraphRect.left + currentAnimationProgress*graphRect.left;
            currentGraphRect.top = (1-currentAnimationProgress)* oldGraphRect.top + currentAnimationProgress*graphRect.top;
            currentGraphRect.right = (1-currentAnimationProgress)* oldGraphRect.right + currentAnimationProgress*graphRect.right;
            currentGraphRect.bottom = (1-currentAnimationProgress)* oldGraphRect.bottom + currentAnimationProgress*graphRect.bottom;
        }
        boolean isAnimating = currentAnimationProgress < 1;
        strokePaint.setAntiAlias(!isAnimating);
        fillPaint.setAntiAlias(!isAnimating);

        drawAxis(canvas);
        drawPoints(canvas);

        // Requesting another frame keeps the animation running until progress reaches 1.
        if (isAnimating) {
            invalidate();
        }
    }

    private void drawAxis(Canvas canvas) {
        if(currentGraphRect == null)
            return;

        textPaint.setTextAlign(Paint.Align.CENTER);
        for(AxisLabel label : xAxisLabels) {
            drawXAxisLabel(canvas, label);
        }

        textPaint.setTextAlign(Paint.Align.LEFT);
        for(AxisLabel label : yAxisLabels) {
            drawYAxisLabel(canvas, label);
        }
    }

    /**
     * Only x is mapped; y is then set to the view height so the text baseline sits on the bottom
     * edge.
     */
    private void drawXAxisLabel(Canvas canvas, AxisLabel label) {
        point.x = label.position;
        point.y = 0;
        fixPointForGraphRect(point, currentGraphRect);
        point.y = getHeight();
        canvas.drawText(label.title, point.x, point.y, textPaint);
    }

    private void drawYAxisLabel(Canvas canvas, AxisLabel label) {
        point.x = 0;
        point.y = label.position;

        // When old and new data heights differ more than tenfold, labels use the final rectangle
        // with their value scaled by 1 + 10 × (1 − progress): at progress 0 a label for 5 is drawn
        // where 55 would be, settling on 5 at progress 1.
        if(oldGraphRect != null) {
            float ratio = (oldGraphRect.bottom - oldGraphRect.top) / (graphRect.bottom - graphRect.top);
            if (ratio < 0.1 || ratio > 10) {
                point.y +=  10 * (1-currentAnimationProgress) * point.y;
                fixPointForGraphRect(point, graphRect);
            } else {
                fixPointForGraphRect(point, currentGraphRect);
            }
        } else {
            fixPointForGraphRect(point, currentGraphRect);
        }


        point.x = 0;
        // ascent is negative, so this shifts the baseline to centre the text vertically on the
        // label position.
        point.y -= (textPaint.descent() + textPaint.ascent()) / 2;
        if(point.y < -textPaint.descent() - textPaint.ascent()) // label too high, not visible
            return;
        canvas.drawText(label.title, point.x, point.y, textPaint);
    }

    /**
     * A graph with a counterpart at the same index in oldGraphs blends color and pairs its points;
     * a graph without one keeps its color and its points rise from zero.
     */
    private void drawPoints(Canvas canvas) {
        float windowWidth = getWidth(), windowHeight = getHeight();
        for(int graphIndex = 0; graphIndex < graphs.size(); ++graphIndex) {
            Graph graph = graphs.get(graphIndex);
            int color = graph.color;
            List<PointF> points = graph.points;

            int nPoints = points.size();

            int graphColor, oldGraphColor;
            List<PointF> oldGraphPoints;
            int offset = 0;

            if (oldGraphs != null && oldGraphs.size() > graphIndex) {
                graphColor = graph.color;
                oldGraphColor = oldGraphs.get(graphIndex).color;
                oldGraphPoints = oldGraphs.get(graphIndex).points;
                // New points are paired with old points by index, shifted by this x difference.
                // That lines up equal x values when points are one x unit apart. For example, a
                // first x of 5 now and 3 before gives an offset of 2, so new point 0 pairs with
                // old point 2. An empty list on either side pairs nothing, so the offset stays 0.
                if (nPoints > 0 && !oldGraphPoints.isEmpty())
                    offset = (int) (points.get(0).x - oldGraphPoints.get(0).x);
            } else {
                graphColor = oldGraphColor = color;
                oldGraphPoints = null;
            }

            int animatingColor = ColorInterpolator.interp(oldGraphColor, graphColor, currentAnimationProgress);
            fillPaint.setColor(animatingColor);
            strokePaint.setColor(animatingColor);

            path.reset();
            // Running maximum of drawn x; a point landing left of its predecessor during the blend
            // is pushed right to it, so the line never doubles back.
            float lastX = -999999;
            for(int i = 0; i < points.size(); ++i) {
                PointF oldPoint = null;
                if(oldGraphPoints != null && oldGraphPoints.size() > i+offset && i+offset >= 0) {
                    oldPoint = oldGraphPoints.get(i+offset);
                }
                point.x = points.get(i).x;
                point.y = points.get(i).y;
                // An unpaired point has its value scaled by progress and mapped through the
                // blended rectangle; a paired point is mapped through the new and old rectangles
                // separately and the two pixel positions are blended.
                if (oldPoint == null) {
                    point.y *= currentAnimationProgress;
                    fixPointForGraphRect(point, currentGraphRect);
                } else {
                    fixPointForGraphRect(point, graphRect);
                    point2.x = oldPoint.x;
                    point2.y = oldPoint.y;
                    fixPointForGraphRect(point2, oldGraphRect);
                    point.x = point.x*currentAnimationProgress + point2.x*(1-currentAnimationProgress);
                    point.y = point.y*currentAnimationProgress + point2.y*(1-currentAnimationProgress);
                }

                if(point.x < lastX)
                    point.x = lastX;
                lastX = point.x;

                // Reference comparison: only the exact PointF chosen by a tap gets a circle
                // halfway between the line color and white.
                if(currentAnnotationPoint == points.get(i)) {
                    fillPaint.setColor(ColorInterpolator.interp(animatingColor, Color.WHITE, 0.5f));
                    canvas.drawCircle(point.x, point.y, highlightedCircleRadius, fillPaint);
                    fillPaint.setColor(animatingColor);
                }

                // Points outside the view are left out of the path, so the line joins the visible
                // neighbours across them.
                if(point.x >= 0 && point.x < windowWidth && point.y >= 0 && point.y < windowHeight) {
                    if (path.isEmpty()) {
                        path.moveTo(point.x, point.y);
                    } else {
                        path.lineTo(point.x, point.y);
                    }
                }
            }
            canvas.drawPath(path, strokePaint);
        }
    }

    /**
     * Maps a data point to pixels in place: x runs from the left margin to width minus right
     * margin, and y is flipped so larger values sit higher, between the top and bottom margins. A
     * point at the rectangle's vertical middle lands halfway between them.
     */
    private void fixPointForGraphRect(PointF pointToFix, RectF graphRect) {
        pointToFix.x -= graphRect.left;
        pointToFix.y -= graphRect.top;
        pointToFix.x = pointToFix.x * (getWidth() - leftMargin - rightMargin) / graphRect.width() + leftMargin;
        pointToFix.y = (getHeight() - topMargin - bottomMargin) * (1 - pointToFix.y / graphRect.height()) + topMargin;
    }

    /**
     * Elapsed milliseconds over the one-second duration, smoothed; after 500 ms the raw ratio is
     * 0.5.
     */
    private float getAnimationProgress() {
        long time = System.currentTimeMillis();
        long elapsed = time - animationStartTime;
        float ratio = elapsed*1.f/ANIMATION_DURATION;
        return SmoothInterpolator.interpolate(ratio);
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        reload();
    }

    public void reload() {
        if(dataSource == null)
            return;

        List<Graph> newGraphs = new ArrayList<>();
        int nGraphs = dataSource.xyGraphViewGetNmuberOfGraphs(this);

        // X bounds start at extremes so the first point replaces them, while y starts at 0 and 1
        // so the vertical range always includes 0 to 1.
        float minX = 99999;
        float maxX = -99999;
        float minY = 0;
        float maxY = 1;
        boolean singleX = false;
        for(int i = 0; i < nGraphs; ++i) {
            int color = dataSource.xyGraphViewGetColorForGraph(this, i);
            List<PointF> points = dataSource.xyGraphViewGetPointsForGraph(this, i);
            for(PointF point : points) {
                if (point.x > maxX)
                    maxX = point.x;
                if (point.x < minX)
                    minX = point.x;
                if (point.y > maxY)
                    maxY = point.y;
                if (point.y < minY)
                    minY = point.y;
            }
            newGraphs.add(new Graph(color, points));
        }

        // When every point shares one x, such as 4, the range widens to 3.5 to 4.5 so the width is
        // not zero, and one label is placed back at 4.
        if(minX == maxX) {
            minX -= 0.5;
            maxX += 0.5;
            singleX = true;
        }
        RectF newGraphRect = new RectF(minX, minY, maxX, maxY);

        List<AxisLabel> newXAxisLabels = new ArrayList<>();
        if(singleX) {
            float xCoord = minX+0.5f;
            newXAxisLabels.add(new AxisLabel(xCoord, dataSource.xyGraphViewGetXAxisLabel(this, xCoord)));
        } else {
            // Labels step down from the right edge; for width 30 the step is 5, giving right,
            // right − 5 and so on while inside the left edge.
            int step = getStepForSize((int) newGraphRect.width(), 10);
            for (float labelPos = newGraphRect.right; labelPos >= newGraphRect.left; labelPos -= step) {
                String labelTitle = dataSource.xyGraphViewGetXAxisLabel(this, labelPos);
                newXAxisLabels.add(new AxisLabel(labelPos, labelTitle));
            }
        }

        List<AxisLabel> newYAxisLabels = new ArrayList<>();
        // Example: y data from 0 to 23 gives step 5, a start of 25 and labels 25, 20, 15, 10, 5,
        // 0; a label that falls too high is skipped when drawn.
        int step = getStepForSize((int) newGraphRect.height(), 6);
        // first multiple of step above the top of the graph
        float startingValue = step;
        while(startingValue <= newGraphRect.bottom) {
            startingValue += step;
        }
        for (float labelPos = startingValue; labelPos >= newGraphRect.top; labelPos -= step) {
            String labelTitle = dataSource.xyGraphViewGetYAxisLabel(this, labelPos);
            newYAxisLabels.add(new AxisLabel(labelPos, labelTitle));
        }

        animateToNewValues(newGraphs, newGraphRect, newXAxisLabels, newYAxisLabels);
    }

    /**
     * Drops all data so onDraw draws nothing and the next reload has no old values to animate
     * from.
     */
    public void clear() {
        oldGraphs = graphs = null;
        xAxisLabels = yAxisLabels = null;
        oldGraphRect = graphRect = null;
        currentGraphRect = new RectF();
        animationStartTime = 0;
    }

    /**
     * Returns the smallest step in 1, 2, 5, 10, 20, 50 and so on for which size / step, in integer
     * division, is at most maxStepCount. For size 37 and 10, steps 1 and 2 give 37 and 18, step 5
     * gives 7, so 5 is returned.
     */
    private int getStepForSize(int size, int maxStepCount) {
        // 1, 2, 5
        int step = 1, exponent = 0, multiplierStep = 1;
        while(size / step > maxStepCount) {
            if(multiplierStep == 1)
                multiplierStep = 2;
            else if(multiplierStep == 2)
                multiplierStep = 5;
            else {
                multiplierStep = 1;
                ++exponent;
            }
            step = (int) (multiplierStep * Math.pow(10, exponent));
        }
        return step;
    }

    public void setTextStyle(float newTextSize, Typeface typeface) {
        textPaint.setTextSize(newTextSize);
        textPaint.setTypeface(typeface);
    }
}
