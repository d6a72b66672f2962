/*
 * Build switch that always reports true, so PowerModeSettingActivity always takes its first layout
 * branch.
 */
package com.talletia.powersavemode.power;

public final class PowerModeConfig {
    
    public static boolean isBigBaseLine() {
        return true;
    }

}
