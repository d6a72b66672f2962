package com.talletia.powersavemode.power;

import android.content.Context;

public class Utils {
    /**
     * Days, hours, minutes and, when asked, seconds of a span in milliseconds, from the largest
     * unit that is not zero: 7,384,000 gives "2h 3m 4s", or "2h 3m" without seconds.
     */
    public static String formatElapsedTime(Context context, double millis, boolean withSeconds) {
        long seconds = (long) (millis / 1000);
        long[] values = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = context.getResources().getStringArray(R.array.elapsed_time_units);
        int last = withSeconds ? 3 : 2;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            if (values[i] > 0 || sb.length() > 0 || i == last) {
                sb.append(values[i]).append(units[i]).append(i < last ? " " : "");
            }
        }
        return sb.toString();
    }
}
