/*
 * Holds the four corners of a crop quadrilateral as SFPoint values, Serializable so the whole set
 * can be passed or stored at once. The no-argument constructor gives every corner a fresh point.
 * The copy constructor copies each corner into a new SFPoint. The four-argument constructor keeps
 * the given references as they are.
 */
package com.mitator.cameralibrary.bean;

import java.io.Serializable;

public class SFCameraCropPoint implements Serializable {
    public SFPoint leftTopPoint;
    public SFPoint leftBottomPoint;
    public SFPoint rightTopPoint;
    public SFPoint rightBottomPoint;

    public SFCameraCropPoint() {
        leftBottomPoint = new SFPoint();
        leftTopPoint = new SFPoint();
        rightTopPoint = new SFPoint();
        rightBottomPoint = new SFPoint();
    }

    /**
     * Each corner is copied, so later edits to the copy's points leave the source unchanged. A
     * null source or a null corner in it throws.
     */
    public SFCameraCropPoint(SFCameraCropPoint cropPoint) {
        this.leftTopPoint = new SFPoint(cropPoint.leftTopPoint);
        this.leftBottomPoint = new SFPoint(cropPoint.leftBottomPoint);
        this.rightTopPoint = new SFPoint(cropPoint.rightTopPoint);
        this.rightBottomPoint = new SFPoint(cropPoint.rightBottomPoint);
    }

    /**
     * The points are stored without copying, so caller and object share them, and null corners are
     * accepted.
     */
    public SFCameraCropPoint(SFPoint lt, SFPoint lb, SFPoint rt, SFPoint rb) {
        this.leftTopPoint = lt;
        this.leftBottomPoint = lb;
        this.rightTopPoint = rt;
        this.rightBottomPoint = rb;
    }

    public SFPoint getLeftBottomPoint() {
        return leftBottomPoint;
    }

    public SFPoint getLeftTopPoint() {
        return leftTopPoint;
    }

    public SFPoint getRightBottomPoint() {
        return rightBottomPoint;
    }

    public SFPoint getRightTopPoint() {
        return rightTopPoint;
    }

    public void setLeftBottomPoint(SFPoint leftBottomPoint) {
        this.leftBottomPoint = leftBottomPoint;
    }

    public void setLeftTopPoint(SFPoint leftTopPoint) {
        this.leftTopPoint = leftTopPoint;
    }

    public void setRightBottomPoint(SFPoint rightBottomPoint) {
        this.rightBottomPoint = rightBottomPoint;
    }

    public void setRightTopPoint(SFPoint rightTopPoint) {
        this.rightTopPoint = rightTopPoint;
    }

    @Override
    public String toString() {
        return "CropPoint{" +
                "lt=" + leftTopPoint +
                ", lb=" + leftBottomPoint +
                ", rt=" + rightTopPoint +
                ", rb=" + rightBottomPoint +
                '}';
    }
}
