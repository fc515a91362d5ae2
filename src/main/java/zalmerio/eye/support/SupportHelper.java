/*
 * Formats a byte count as a short size string, choosing the unit by comparing the value against
 * the threshold constants in ascending order.
 */
package zalmerio.eye.support;

import java.text.DecimalFormat;

public class SupportHelper
{
    public static final DecimalFormat decFormat = new DecimalFormat("##.##");
    public static final long BYTES = 1024;
    public static final long KB = 1048576;
    public static final long MB = 1073741824;
    public static final long GB = 1024*MB;

    public static String convertSize(long sizeToCovert)
    {
        double sizeTmp = (double) sizeToCovert;
        // Each threshold is the upper bound for its unit and the divisor for that unit, so 1536 is
        // below 1048576 and gives 1536/1024 = "1.5 KB". Zero gives "0" with no unit.
        if (sizeTmp == 0)
            return "0";
        else if (sizeTmp < BYTES)
            return decFormat.format(sizeTmp) +  " B";
        else if (sizeTmp < KB)
            return decFormat.format(sizeTmp/BYTES) +  " KB";
        else if (sizeTmp < MB)
            return decFormat.format(sizeTmp/KB) +  " MB";
        else
            return decFormat.format(sizeTmp/MB) +  " GB";
    }
}
