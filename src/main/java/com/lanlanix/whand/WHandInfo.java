/*
 * Holds the latest readings from one device (position, fix type, accuracy, motion, laser and
 * power) as public fields with plain getters and setters. WHandDevice fills one instance from the
 * device's JSON messages and passes it to its listener. The Parcelable methods write and read all
 * seventeen fields in one fixed order, so an instance can travel through a Parcel, and toString
 * prints every field for logging.
 */
package com.lanlanix.whand;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备信息
 */
public class WHandInfo implements Parcelable {

    /**
     * Decimal degrees, converted by nmeaToDegrees from the ddmm.mmmm value of the GGA sentence;
     * set to 0 when the sentence has no fix.
     */
    public double latitude; //纬度
    public double longitude; //经度

    /**
     * Both altitude values come from GGA fields 9 and 11 and are set to 0 when there is no fix.
     */
    public double altitude; //天线的海拔
    public double altitudeErr; //天线的垂直坐标精度

    /**
     * Comes from the first LOC field; the two accuracy fields below come from the second and
     * third.
     */
    public int gpsNum; //定位星数
    /**
     * Taken as an integer from GGA field 6; WHandDevice sets it to -1 when the sentence contains
     * consecutive empty fields.
     */
    public int rtkType; // 定位状态（GGA 报文），-1 无定位数据

    public int accuracyFlat; // 天线的水平坐标标准偏差
    public int accuracyAlt; // 天线的垂直坐标标准偏差

    /**
     * The first three values of a GCC message, parsed as long.
     */
    public long accelerationX; //加速度
    public long accelerationY; //加速度
    public long accelerationZ; //加速度

    /**
     * Set only when the GCC message has exactly six values; otherwise they keep their previous
     * values.
     */
    public long spinX; //角速度
    public long spinY; //角速度
    public long spinZ; //角速度

    /**
     * These three come from STA fields 1, 2 and 0, in that order.
     */
    public int laserDistance; //激光距离
    public int accelerationLaser; //激光器的加速度标志
    public int power; //电量


    /**
     * All fields start at 0 until a message sets them.
     */
    public WHandInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in only one of the two methods shifts every later read.
     */
    public WHandInfo(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        altitudeErr = in.readDouble();
        gpsNum = in.readInt();
        rtkType = in.readInt();
        accuracyFlat = in.readInt();
        accuracyAlt = in.readInt();
        accelerationX = in.readLong();
        accelerationY = in.readLong();
        accelerationZ = in.readLong();
        spinX = in.readLong();
        spinY = in.readLong();
        spinZ = in.readLong();
        laserDistance = in.readInt();
        accelerationLaser = in.readInt();
        power = in.readInt();
    }


    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitudeErr() {
        return altitudeErr;
    }

    public void setAltitudeErr(double altitudeErr) {
        this.altitudeErr = altitudeErr;
    }

    public int getGpsNum() {
        return gpsNum;
    }

    public void setGpsNum(int gpsNum) {
        this.gpsNum = gpsNum;
    }

    public int getRtkType() {
        return rtkType;
    }

    public void setRtkType(int rtkType) {
        this.rtkType = rtkType;
    }

    public int getAccuracyFlat() {
        return accuracyFlat;
    }

    public void setAccuracyFlat(int accuracyFlat) {
        this.accuracyFlat = accuracyFlat;
    }

    public int getAccuracyAlt() {
        return accuracyAlt;
    }

    public void setAccuracyAlt(int accuracyAlt) {
        this.accuracyAlt = accuracyAlt;
    }

    public long getAccelerationX() {
        return accelerationX;
    }

    public void setAccelerationX(long accelerationX) {
        this.accelerationX = accelerationX;
    }

    public long getAccelerationY() {
        return accelerationY;
    }

    public void setAccelerationY(long accelerationY) {
        this.accelerationY = accelerationY;
    }

    public long getAccelerationZ() {
        return accelerationZ;
    }

    public void setAccelerationZ(long accelerationZ) {
        this.accelerationZ = accelerationZ;
    }

    public long getSpinX() {
        return spinX;
    }

    public void setSpinX(long spinX) {
        this.spinX = spinX;
    }

    public long getSpinY() {
        return spinY;
    }

    public void setSpinY(long spinY) {
        this.spinY = spinY;
    }

    public long getSpinZ() {
        return spinZ;
    }

    public void setSpinZ(long spinZ) {
        this.spinZ = spinZ;
    }

    public int getLaserDistance() {
        return laserDistance;
    }

    public void setLaserDistance(int laserDistance) {
        this.laserDistance = laserDistance;
    }

    public int getAccelerationLaser() {
        return accelerationLaser;
    }

    public void setAccelerationLaser(int accelerationLaser) {
        this.accelerationLaser = accelerationLaser;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeDouble(altitudeErr);
        dest.writeInt(gpsNum);
        dest.writeInt(rtkType);
        dest.writeInt(accuracyFlat);
        dest.writeInt(accuracyAlt);
        dest.writeLong(accelerationX);
        dest.writeLong(accelerationY);
        dest.writeLong(accelerationZ);
        dest.writeLong(spinX);
        dest.writeLong(spinY);
        dest.writeLong(spinZ);
        dest.writeInt(laserDistance);
        dest.writeInt(accelerationLaser);
        dest.writeInt(power);
    }

    /**
     * Used by Parcel to rebuild instances with the Parcel constructor and to create typed arrays.
     */
    public static final Creator<WHandInfo> CREATOR = new Creator<WHandInfo>() {
        @Override
        public WHandInfo createFromParcel(Parcel in) {
            return new WHandInfo(in);
        }

        @Override
        public WHandInfo[] newArray(int size) {
            return new WHandInfo[size];
        }
    };

    @Override
    public String toString() {
        // WHandDevice logs this string after each successful update.
        return "WHandInfo{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", altitudeErr=" + altitudeErr +
                ", gpsNum=" + gpsNum +
                ", rtkType=" + rtkType +
                ", accuracyFlat=" + accuracyFlat +
                ", accuracyAlt=" + accuracyAlt +
                ", accelerationX=" + accelerationX +
                ", accelerationY=" + accelerationY +
                ", accelerationZ=" + accelerationZ +
                ", spinX=" + spinX +
                ", spinY=" + spinY +
                ", spinZ=" + spinZ +
                ", laserDistance=" + laserDistance +
                ", accelerationLaser=" + accelerationLaser +
                ", power=" + power +
                '}';
    }
}
