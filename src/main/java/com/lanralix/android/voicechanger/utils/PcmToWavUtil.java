package com.lanralix.android.voicechanger.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers only; the private constructor prevents instantiation.
 */
public class PcmToWavUtil {


    private PcmToWavUtil() {
    }

    /**
     * pcm 转换为 wav
     * @param inFilePath 输入路径
     * @param outFilePath 输出路径
     * @param channels 声道数
     * @param samplerate 采样率 eg：44100
     * @return 成功返回 0，失败返回 -1
     */
    public static int pcmToWav(String inFilePath, String outFilePath, int channels, int samplerate) {

        long totalAudioLen;
        long totalDataLen;
        byte[] data = new byte[1024];
        // Stays -1 unless the whole header and copy finish without an IOException.
        int ret = -1;
        // Both streams are closed on success and on an IOException alike.
        try (FileInputStream in = new FileInputStream(inFilePath);
             FileOutputStream out = new FileOutputStream(outFilePath)) {
            // The input size is read before copying because the header, which is written first,
            // needs the audio length up front.
            totalAudioLen = in.getChannel().size();
            // The RIFF size counts everything after its own 8-byte tag and size field, so it is
            // the PCM length plus the 44-byte header minus 8. For example, 1000 PCM bytes give
            // 1036.
            totalDataLen = totalAudioLen + 44 - 8;

            writeWaveFileHeader(out, totalAudioLen, totalDataLen, channels, samplerate);

            int len;
            while ((len = in.read(data)) != -1) {
                System.out.println("pcm 转换为wav 拷贝数据中");
                out.write(data, 0, len);
            }
            System.out.println("pcm to war success outPath=" + outFilePath);
            ret = 0;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("pcm to war failure");
        }

        return ret;
    }

    /**
     * 加入wav文件头
      */
    private static void writeWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, int channels, long samplerate) throws IOException {


        // Assumes 16-bit samples: sample rate times the channel count times 2 bytes. For example,
        // 44100 Hz mono gives 88200 bytes per second.
        long byteRate = 16 * samplerate * channels / 8;
        byte[] data = new byte[44];

        data[0] = 'R';  // RIFF

        data[1] = 'I';
        data[2] = 'F';
        data[3] = 'F';

        // Multi-byte header fields are little-endian, and only the low 32 bits are kept, so
        // lengths above 4 GiB wrap.
        data[4] = (byte) (totalDataLen & 0xff);//数据大小
        data[5] = (byte) ((totalDataLen >> 8) & 0xff);
        data[6] = (byte) ((totalDataLen >> 16) & 0xff);
        data[7] = (byte) ((totalDataLen >> 24) & 0xff);

        data[8] = 'W';//WAVE

        data[9] = 'A';
        data[10] = 'V';
        data[11] = 'E';

        //FMT Chunk

        data[12] = 'f'; // 'fmt '
        data[13] = 'm';
        data[14] = 't';
        data[15] = ' ';//过渡字节
        //数据大小

        data[16] = 16; // 4 bytes: size of 'fmt ' chunk
        data[17] = 0;
        data[18] = 0;
        data[19] = 0;

        //编码方式 1为PCM编码格式
        data[20] = 1; // format = 1
        data[21] = 0;

        //通道数
        if (channels == 1) {
            data[22] = 1;
        } else {
            data[22] = 2;
        }

        data[23] = 0;

        //采样率，每个通道的播放速度

        data[24] = (byte) (samplerate & 0xff);
        data[25] = (byte) ((samplerate >> 8) & 0xff);
        data[26] = (byte) ((samplerate >> 16) & 0xff);
        data[27] = (byte) ((samplerate >> 24) & 0xff);

        //音频数据传送速率,采样率*通道数*采样深度/8
        data[28] = (byte) (byteRate & 0xff);
        data[29] = (byte) ((byteRate >> 8) & 0xff);
        data[30] = (byte) ((byteRate >> 16) & 0xff);
        data[31] = (byte) ((byteRate >> 24) & 0xff);
        //确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数
        if (channels == 1) {
            data[32] = 2;
        } else {
            data[32] = 4;
        }
        data[33] = 0;
        //每个样本的数据位数
        data[34] = 16;
        data[35] = 0;
        //Data chunk
        data[36] = 'd';//data
        data[37] = 'a';
        data[38] = 't';
        data[39] = 'a';
        // The data chunk size is the raw PCM byte count with no header bytes.
        data[40] = (byte) (totalAudioLen & 0xff);
        data[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        data[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        data[43] = (byte) ((totalAudioLen >> 24) & 0xff);
        // Exactly 44 header bytes precede the sample data, matching the 44 used in the RIFF size.
        out.write(data, 0, 44);
    }

}
