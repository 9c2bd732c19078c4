// Stand-in for Nokia's UI API Sound. The speaker is the phone's hardware: the tune bytes are only
// kept, never decoded, and each start and stop prints one line.
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;
    private int type;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    // Takes the tune that play starts.
    public void init(byte[] data, int type)
    {
        this.data = data;
        this.type = type;
    }

    // Starts the held tune, loop times.
    public void play(int loop)
    {
        System.out.println("Sound: play " + data.length + " bytes of type " + type + ", loop " + loop);
    }

    public void stop()
    {
        System.out.println("Sound: stop");
    }
}
