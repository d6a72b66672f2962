/*
 * Writes an integer setting to the global settings table through reflection. If that fails for any
 * reason, it writes the same name and value to the system table instead.
 */
package com.talletia.powersavemode.common.porting;

import android.content.ContentResolver;
import android.provider.Settings;

import com.talletia.powersavemode.common.utils.LoadMethodEx;

public interface PortSetting {
    final class Global
    {
        public static boolean putInt(ContentResolver cr, String name, int value)
        {
            boolean result = false;
            try
            {
                Object[] parmas = new Object[]{cr,name,value};
                result = (Boolean)LoadMethodEx.Load("android.provider.Settings$Global",
                        null,
                        "putInt",
                        parmas);
            }
            catch(Exception e)
            {
                // The returned result then reflects the write to the system table.
                result = Settings.System.putInt(cr, name, value);
            }
            return result;
        }
    }


}
