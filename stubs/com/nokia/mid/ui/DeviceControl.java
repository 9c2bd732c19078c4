// Stand-in for Nokia's UI API DeviceControl. Backlight and vibrator are the phone's hardware, so
// each call only prints what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl
{
    // Backlight: which light and its brightness in percent.
    public static void setLights(int num, int level)
    {
        System.out.println("DeviceControl: lights " + num + " at " + level);
    }

    // Vibrator: frequency and duration in milliseconds.
    public static void startVibra(int freq, int duration)
    {
        System.out.println("DeviceControl: vibra " + freq + " for " + duration + " ms");
    }
}
