/*
 * Records a doodle as strokes, each a list of points with a color and scale plus a prebuilt
 * graphics path for drawing. Touch input builds strokes through prepareNewPath, addPoint and
 * closePath; the stroke being drawn sits last in the path list until it is closed. Undo and redo
 * move finished strokes between that list and a stack, stepping around the open stroke.
 * toByteBuffer and readByteBuffer share one big-endian layout, and the Base64 and byte-array
 * methods wrap them.
 */
package com.minelix.bitacora.util.doodle;

import android.graphics.PointF;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Doodle {

    // Usually the dimensions of the drawing area
    private int width, height;
    private List<Path> doodlePaths = new ArrayList<>();
    private Stack<Path> undoStack = new Stack<>();
    /**
     * currentDrawPath is the open stroke, or null between strokes; nextDrawPath keeps its color
     * and scale after the finger leaves the area, so a stroke can resume on return.
     */
    private Path currentDrawPath, nextDrawPath;

    public static class Path{
        public List<PointF> points;
        public int color;
        public float scale;

        public android.graphics.Path path;

        /**
         * The point list is copied, so later changes to the caller's list do not alter the stroke;
         * setupPath then rebuilds the drawing path from those points.
         */
        public Path(List<PointF> points, int color, float scale){
            if(points != null){
                this.points = new ArrayList<>(points);
            }
            this.color = color;
            this.scale = scale;
            setupPath();
        }


        /**
         * Starts an empty stroke whose points and drawing path grow together through addPoint.
         */
        public Path(int color, float scale){
            points = new ArrayList<>();
            this.color = color;
            this.scale = scale;
            path = new android.graphics.Path();
        }

        private void setupPath(){
            // Create the drawing path
            path = new android.graphics.Path();
            if(points.size() > 0) {
                path.moveTo(points.get(0).x, points.get(0).y);
                for (int n = 1; n < points.size(); n++)
                    path.lineTo(points.get(n).x, points.get(n).y);
            }
        }

        /**
         * The first point moves the pen and each later one draws a line to it, so the path always
         * matches the point list.
         */
        public void addPoint(PointF point) {
            points.add(point);
            if(points.size() == 1)
                path.moveTo(point.x, point.y);
            else
                path.lineTo(point.x, point.y);
        }

        /**
         * True when every point lies within DOT_SIZE_RADIUS of the first on each axis (a square,
         * not a circle), and also for an empty list.
         */
        public boolean shouldDrawAsPoint(float DOT_SIZE_RADIUS){
            if(points.size() == 0)
                return true;
            PointF p0;

            p0 = points.get(0);
            for(PointF p: points) {
                if( Math.abs(p.x - p0.x) > DOT_SIZE_RADIUS)
                    return false;
                if( Math.abs(p.y - p0.y) > DOT_SIZE_RADIUS)
                    return false;
            }

            return true;
        }
    }


    /**
     * The new stroke is added at the end of the list at once, which is why pop and push treat the
     * last entry as the open stroke.
     */
    public void prepareNewPath(int color, float scale) {
        currentDrawPath = new Path(color, scale);
        doodlePaths.add(currentDrawPath);
        nextDrawPath = null;
    }

    public void addPoint(PointF point) {
        // Only the first point past the edge closes the stroke: nextDrawPath is set then, so later
        // outside points do nothing until an inside point starts a new stroke with the saved color
        // and scale.
        if(point.x < 0 || point.y < 0 || point.x >= width || point.y >= height){
            // Out of bounds. New stroke.
            if(nextDrawPath == null){
                nextDrawPath = new Path(currentDrawPath.color, currentDrawPath.scale);
                closePath();
            }
        }else {
            // Any new ink drops the redo history.
            undoStack.clear();
            if(currentDrawPath == null)
                prepareNewPath(nextDrawPath.color, nextDrawPath.scale);
            currentDrawPath.addPoint(point);
        }
    }

    /**
     * An empty stroke is removed instead of kept, so a tap that never added a point leaves nothing
     * behind.
     */
    public void closePath() {
        if (currentDrawPath != null) {
            if(currentDrawPath.points.size() == 0)
                doodlePaths.remove(currentDrawPath);
            currentDrawPath = null;
        }
    }


    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<Path> getDoodlePaths() {
        return new ArrayList<>(doodlePaths); // Copy it.
    }


    public boolean canUndo(){
        // With a stroke open it is the last entry and cannot be undone, so at least one other path
        // is needed.
        return doodlePaths.size() > 1 || (doodlePaths.size() == 1 && currentDrawPath == null);
    }

    public boolean canRedo(){
        return undoStack.size() > 0;
    }

    public void undo(){
        Path p = pop();
        if(p != null)
            undoStack.push(p);
    }

    public void redo(){
        if(undoStack.size() > 0){
            Path p = undoStack.pop();
            push(p);
        }
    }

    public void clearUndoStack(){
        undoStack.clear();
    }

    /**
     * Example: paths [A, B] with B open gives n = 0, so A is removed and returned; with nothing
     * open it is B. Returns null when no finished path exists.
     */
    public Path pop(){
        // The last one will probably be the path being currently drawn, so pop two.
        int n = doodlePaths.size() - (currentDrawPath == null ? 1 : 2);
        if(n >= 0) {
            Path p = doodlePaths.get(n);
            doodlePaths.remove(n);
            return p;
        }
        return null;
    }

    /**
     * Inserts before the open stroke, if any, so that stroke stays last.
     */
    public void push(Path p){
        int n = doodlePaths.size() - (currentDrawPath == null ? 0 : 1);
        doodlePaths.add(n, p);
    }



    public void clear(){
        doodlePaths.clear();
        undoStack.clear();
        currentDrawPath = null;
        nextDrawPath = null;
    }


    public void cancelCurrentDrawPath() {
        if(currentDrawPath != null){
            doodlePaths.remove(currentDrawPath);
            currentDrawPath = null;
        }
    }


    public void copy(Doodle doodle){
        this.width = doodle.width;
        this.height = doodle.height;
        this.doodlePaths = new ArrayList<>(doodle.doodlePaths); // Yeah, why not copy this, too?
    }




    /* Data Representation */

    public String toBase64(){
        return new String(Base64.encode(this.toByteArray(), Base64.DEFAULT));
    }


    /**
     * The buffer is allocated with exactly the computed size, so its backing array holds just the
     * encoded data.
     */
    public byte[] toByteArray(){
        return this.toByteBuffer().array();
    }


    /**
     * Example: one path with 3 points takes 12 header bytes, 12 for color, scale and count, and 24
     * for the points, 48 in all.
     */
    public int getByteBufferSize(){
        int size = 0;
        int n = 0;
        int points = 0;

        size += 3*Integer.BYTES; // width, height, doodle number.
        for(n = 0; n < this.doodlePaths.size(); n++){
            size += 3*Integer.BYTES; // For color, points number, scale. Color and points number are ints, scale is a float
            points = this.doodlePaths.get(n).points.size();
            size += points*2*Float.BYTES;  //each point is two floats
        }

        return size;
    }


    public ByteBuffer toByteBuffer(){
        Doodle.Path path;
        int bufSize, points, n, npath;

        bufSize = this.getByteBufferSize();
        npath = doodlePaths.size(); // Number of paths

        // Layout: width, height, path count, then per path the color int, scale float, point count
        // int and x,y float pairs; the order must match readByteBuffer.
        ByteBuffer buf = ByteBuffer.allocate(bufSize);
        buf.putInt(width);
        buf.putInt(height);
        buf.putInt(npath);

        for (n = 0; n < npath; n++){
            path = doodlePaths.get(n);
            points = path.points.size();
            buf.putInt(path.color);
            buf.putFloat(path.scale);
            buf.putInt(points);
            for(PointF p: path.points){
                buf.putFloat(p.x);
                buf.putFloat(p.y);
            }
        }

        return buf;
    }


    /**
     * A decoding or reading failure is caught and ignored, so no error reaches the caller.
     */
    public void readBase64(String base64){
        byte[] buf;
        try {
            buf = Base64.decode(base64, Base64.DEFAULT);
            this.readByteArray(buf);
        } catch (Exception e) {
            // Malformed data is ignored.
        }
    }

    public void readByteArray(byte[] arr){
        ByteBuffer buf = ByteBuffer.wrap(arr);
        this.readByteBuffer(buf);
    }

    public void readByteBuffer(ByteBuffer buf){
        int n, nc, points;
        float x, y;
        int col;
        float scale;

        width = buf.getInt();
        height = buf.getInt();
        n = buf.getInt(); // Number of doodles;

        // The path list is replaced, not merged; the undo stack and any open stroke are left as
        // they were.
        doodlePaths = new ArrayList<Path>();
        for (int i = 0; i < n; i++) {
            col = buf.getInt();
            scale = buf.getFloat();
            nc = buf.getInt();
            List<PointF> pointFS = new ArrayList<>();

            for (int j = 0; j < nc; j++) {
                x = buf.getFloat();
                y = buf.getFloat();
                pointFS.add(new PointF(x, y));
            }

            doodlePaths.add(new Path(pointFS, col, scale));
        }
    }
}
