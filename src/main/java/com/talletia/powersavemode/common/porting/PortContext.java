/*
 * Holds one static helper that reaches UserHandle only by name, so nothing here refers to that
 * class directly.
 */
package com.talletia.powersavemode.common.porting;

import android.content.Context;
import android.content.Intent;

import com.talletia.powersavemode.common.utils.LoadMethodEx;

public class PortContext {
    // Broadcasts to all users through reflection, falling back to a plain broadcast.
    public static void sendBroadcastAsUser(Context context,Intent intent){
        try {
            Class<?> clazz = Class.forName("android.os.UserHandle");
            Object[] parmas = new Object[] {intent,
                    clazz.getField("ALL").get(null)};
            LoadMethodEx.Load(null,context,"sendBroadcastAsUser", parmas);
        } catch (Exception e) {
            context.sendBroadcast(intent);
        }
    }
}
