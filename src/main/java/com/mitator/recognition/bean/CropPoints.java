package com.mitator.recognition.bean;

/**
 * The four corners of the tray in the camera image, in preview-bitmap pixels.
 */
public class CropPoints {
    public SFPointF leftTopPoint;
    public SFPointF leftBottomPoint;
    public SFPointF rightTopPoint;
    public SFPointF rightBottomPoint;

    @Override
    public String toString() {
        return "CropPoints{leftTop=" + leftTopPoint + ", leftBottom=" + leftBottomPoint
                + ", rightTop=" + rightTopPoint + ", rightBottom=" + rightBottomPoint + "}";
    }
}
