package com.elvovia.ad.cache;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

/** Video size together with its matching size type. */
public final class AdSize {

    /** Video size type */
    public enum SizeType {
        W320_H180(1),
        W640_H360(2),
        W300_H250(3),
        W600_H500(4),
        W180_H320(5),
        W360_H640(6),
        W250_H300(7),
        W500_H600(8),
        FREE_SIZE(9);

        /** Internal numeric code that represents this type */
        public final int code;

        SizeType(int code) {
            this.code = code;
        }
    }

    /** Video width in pixel */
    public final int width;
    /** Video height in pixel */
    public final int height;
    /** Size type matching width and height, or FREE_SIZE */
    public final SizeType sizeType;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Only the exact eight listed pairs map to a fixed type, with width compared first. For
        // example, 320x180 gives W320_H180, while 321x180 or 180x180 gives FREE_SIZE.
        if (width == 320 && height == 180) {
            this.sizeType = SizeType.W320_H180;
        } else if (width == 640 && height == 360) {
            this.sizeType = SizeType.W640_H360;
        } else if (width == 300 && height == 250) {
            this.sizeType = SizeType.W300_H250;
        } else if (width == 600 && height == 500) {
            this.sizeType = SizeType.W600_H500;
        } else if (width == 180 && height == 320) {
            this.sizeType = SizeType.W180_H320;
        } else if (width == 360 && height == 640) {
            this.sizeType = SizeType.W360_H640;
        } else if (width == 250 && height == 300) {
            this.sizeType = SizeType.W250_H300;
        } else if (width == 500 && height == 600) {
            this.sizeType = SizeType.W500_H600;
        } else {
            this.sizeType = SizeType.FREE_SIZE;
        }
    }

    /**
     * Search a size by code.
     *
     * @param code code to specify type
     * @return an instance of {@link AdSize} which has the specified type
     * @throws UnknownDetailedErrorCode if no type matches the given code
     */
    public static AdSize fromCode(int code) throws UnknownDetailedErrorCode {
        // Code 9 (FREE_SIZE) is deliberately not accepted, because a free size carries no
        // dimensions to rebuild. It throws like any unknown code.
        SizeType sizeType;
        switch (code) {
            case 1:
                sizeType = SizeType.W320_H180;
                break;
            case 2:
                sizeType = SizeType.W640_H360;
                break;
            case 3:
                sizeType = SizeType.W300_H250;
                break;
            case 4:
                sizeType = SizeType.W600_H500;
                break;
            case 5:
                sizeType = SizeType.W180_H320;
                break;
            case 6:
                sizeType = SizeType.W360_H640;
                break;
            case 7:
                sizeType = SizeType.W250_H300;
                break;
            case 8:
                sizeType = SizeType.W500_H600;
                break;
            default:
                throw new UnknownDetailedErrorCode(
                        ErrorCode.ENUM_UNKNOWN_MOVIE_SIZE_TYPE, code);
        }
        return fromSizeType(sizeType);
    }

    /**
     * Creates a size from a fixed size type, parsing width and height from its name.
     *
     * @param sizeType a size type other than FREE_SIZE
     * @return an instance of {@link AdSize} which has the specified size-type
     */
    public static AdSize fromSizeType(SizeType sizeType) {
        if (sizeType == SizeType.FREE_SIZE) {
            throw new IllegalArgumentException("Require non-FREE_SIZE");
        } else {
            try {
                // The enum name is parsed to get the dimensions. For example, "W640_H360" splits
                // into "W640" and "H360", and dropping the first letter of each gives 640 and 360.
                // Renaming a constant away from the W<width>_H<height> pattern makes this throw.
                int start = Integer.parseInt(sizeType.toString().split("_")[0].substring(1));
                int end = Integer.parseInt(sizeType.toString().split("_")[1].substring(1));
                // Passing the parsed values back through the constructor recomputes the same size
                // type, so the round trip stays consistent.
                return new AdSize(start, end);
            } catch (Throwable e) {
                throw new IllegalArgumentException("Unexpected SizeType");
            }
        }
    }

    /**
     * Whether this size is landscape or not.
     *
     * @return true if this size is landscape
     */
    public final boolean isLandscape() {
        // Square sizes count as landscape.
        return width >= height;
    }
}
