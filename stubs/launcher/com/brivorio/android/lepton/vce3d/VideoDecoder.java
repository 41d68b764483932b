// Part of the host under Robolectric, standing in for the device's video decoder: Robolectric's
// MediaPlayer plays only sources it is told about; this one plays an MP4 file for the duration its
// movie header (mvhd box) gives.
package com.brivorio.android.lepton.vce3d;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VideoDecoder
{
    public static void install()
    {
        ShadowMediaPlayer.setMediaInfoProvider(VideoDecoder::mediaInfo);
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source)
    {
        String path;
        try
        {
            Field field = DataSource.class.getDeclaredField("dataSource");    // the path the app set
            field.setAccessible(true);
            path = (String) field.get(source);
        }
        catch (ReflectiveOperationException e)
        {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path)))
        {
            for (;;)
            {
                int size = in.readInt();
                int type = in.readInt();
                if (type == 0x6d6f6f76)         // moov: its boxes follow
                {
                    continue;
                }
                if (type == 0x6d766864)         // mvhd, version 0: flags, two times, timescale, duration
                {
                    in.skipBytes(12);
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = in.readInt() & 0xffffffffL;
                    return new ShadowMediaPlayer.MediaInfo((int) (duration * 1000 / timescale), 0);
                }
                in.skipBytes(size - 8);
            }
        }
        catch (IOException e)
        {
            return null;    // not a video this decoder reads
        }
    }
}
